package com.android.studiobot.datamodel.models

import com.android.studiobot.datamodel.data.MimeType

/**
 * providerClass, both token limits and isThirdParty have no default and must always be given.
 * supportsWebSearch describes the model, while GenerationConfig.enableWebSearch is set for each
 * request.
 */
data class ModelConfig(
    val id: String? = null, // The unique identifier for the model.

    val providerClass: String, // Class name of the model implementation to be used.

    val providerName: String? = null, // Name of the provider, if any.

    val displayName: String? =
        null, // Human-readable name for UI.

    val description: String? = null, // Description of the model.

    val supportedBlobTypes: Set<MimeType> =
        setOf(), // Set of mime types supported in any message types.

    val inputTokenLimit: Int, // Token limit for input.

    val outputTokenLimit: Int, // Token limit for the model's output.

    val isThirdParty: Boolean, // Flag indicating third-party provider.

    val supportsFunctionCalling: Boolean = false, // Flag for function calling.

    val linksSanitized: Boolean = false, // Flag for link sanitization.

    val supportedGenerationMethods: List<String> =
        listOf(), // List of supported generation methods

    val isFeedbackSupported: Boolean =
        false, // Flag indicating if the model supports feedback submission.

    val supportsWebSearch: Boolean =
        false, // Flag indicating if the model supports web search.
)
