/*
 * Internal AgentDocumentTracker whose constructor takes a String-to-Long map, empty by default.
 */
package com.android.studiobot.agentsdk.io

internal class AgentDocumentTrackerImpl(
  initialChecksums: Map<String, Long> = emptyMap()
) : AgentDocumentTracker
