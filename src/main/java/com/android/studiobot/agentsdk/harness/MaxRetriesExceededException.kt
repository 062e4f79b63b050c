/*
 * Exception subtype that carries only a message and adds no state.
 */
package com.android.studiobot.agentsdk.harness

class MaxRetriesExceededException(message: String) : Exception(message)
