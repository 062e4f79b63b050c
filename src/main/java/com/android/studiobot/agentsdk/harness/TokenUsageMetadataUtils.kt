package com.android.studiobot.agentsdk.harness

import com.android.studiobot.datamodel.conversations.Step

/**
 * The map key used by toMetadataPair and toMetadataMap.
 */
const val TOKEN_USAGE_METADATA_KEY: String = "TOKEN_USAGE_METADATA"

@SuppressWarnings("UnusedParameter")
fun Step.getTokenUsageMetadata(requireValid: Boolean = true): TokenUsageMetadata? {
  // Steps carry no token usage metadata here; always returns null.
  return null
}
