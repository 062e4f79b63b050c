package com.android.studiobot.datamodel.models

/**
 * Nullable fields default to null when the caller sets nothing; a bare instance asks for one
 * candidate, streamed output and no stop sequences.
 */
data class GenerationConfig(
    val candidateCount: Int = 1,
    val temperature: Float? = null,
    val maxOutputTokens: Int? = null,
    val stopSequences: List<String> = listOf(),
    val enableWebSearch: Boolean? = null,
    val backendSpecificConfigData: Map<String, Any>? = null,
    // Configuration for model's thinking features.
    val thinkingConfig: ThinkingConfig? = null,
    // Whether the output is streamed.
    val streamOutput: Boolean = true,
) {

  companion object {
    /**
     * Returns a default config for the agent: web search is disabled and the model's thoughts are
     * included in the response.
     */
    fun defaultForAgent() =
        GenerationConfig(
            enableWebSearch = false,
            thinkingConfig = ThinkingConfig(includeThoughts = true),
        )
  }
}
