/*
 * Serializable singleton for tools that take no arguments; instantiateArgs returns it directly.
 */
package com.android.studiobot.agentsdk.tools

import kotlinx.serialization.Serializable

@Serializable
internal object NoArgs
