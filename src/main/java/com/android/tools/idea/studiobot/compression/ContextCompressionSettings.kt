package com.android.tools.idea.studiobot.compression

import com.android.tools.idea.studiobot.prompts.Prompt

/**
 * When and how a prompt's history is compressed. With [automatic], a prompt is compressed once
 * it holds more than [absoluteThreshold] tokens (0 = no such bound) or more than
 * [thresholdPercentage] percent of the model's limit; the newest [compressionPreserveThreshold]
 * percent of the history is kept as it is. [customInstructions] replace the default summary form.
 */
data class ContextCompressionSettings(
  val automatic: Boolean = true,
  val absoluteThreshold: Long = 0L,
  val thresholdPercentage: Int = 80,
  val compressionPreserveThreshold: Int = 30,
  val customInstructions: String? = null,
) {
  /** The absolute bound, never above the model's [tokenLimit]; 0 when there is none. */
  fun getAbsoluteThresholdCount(tokenLimit: Long): Long = absoluteThreshold.coerceAtMost(tokenLimit)

  fun getThresholdByPercentage(tokenLimit: Long): Long = tokenLimit * thresholdPercentage / 100
}

/**
 * The outcome of [ContextCompression.compressIfNecessary]: the [prompt] to use, the
 * [originalPrompt], the [compressedPrompt] if one was made (even when it was not smaller), the
 * token counts before and after (0 when not compressed), and the [summary] of the compressed part.
 */
data class CompressionResult(
  val prompt: Prompt,
  val originalPrompt: Prompt,
  val compressedPrompt: Prompt?,
  val originalTokenCount: Long,
  val newTokenCount: Long,
  val summary: String?,
)
