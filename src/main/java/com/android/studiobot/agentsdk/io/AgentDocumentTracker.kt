/*
 * Declares AgentDocumentTracker, an interface with no members of its own.
 */
package com.android.studiobot.agentsdk.io

interface AgentDocumentTracker
