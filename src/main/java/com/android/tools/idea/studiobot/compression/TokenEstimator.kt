package com.android.tools.idea.studiobot.compression

import com.android.studiobot.datamodel.models.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt

/**
 * Estimates token counts without a tokenizer, at about four characters a token, the same for every
 * model; [ModelConfig] is taken where a model is known.
 */
object TokenEstimator {
  private const val CHARS_PER_TOKEN = 4

  /** A blob is counted as the fixed cost that models bill for an image. */
  private const val BLOB_TOKENS = 258L

  fun estimateTextTokens(text: String): Long = ((text.length + CHARS_PER_TOKEN - 1) / CHARS_PER_TOKEN).toLong()

  /** [text] cut to about [targetTokens] tokens. */
  fun truncateText(text: String, targetTokens: Long): String =
    text.take((targetTokens.coerceAtLeast(0L) * CHARS_PER_TOKEN).coerceAtMost(text.length.toLong()).toInt())

  @Suppress("UNUSED_PARAMETER")
  fun estimateChunkTokens(chunk: Prompt.Chunk, modelConfig: ModelConfig?, includeThoughts: Boolean): Long =
    when (chunk) {
      is Prompt.TextChunk -> estimateTextTokens(chunk.text)
      is Prompt.CodeChunk -> estimateTextTokens(chunk.text)
      is Prompt.BlobChunk -> BLOB_TOKENS
      is Prompt.ThoughtChunk -> if (includeThoughts) estimateTextTokens(chunk.thought) else 0L
    }

  fun estimateMessageTokens(message: Prompt.Message, modelConfig: ModelConfig?, includeThoughts: Boolean): Long =
    when (message) {
      is Prompt.FunctionCallMessage -> estimateTextTokens(message.name) + estimateTextTokens(message.args.toString())
      is Prompt.FunctionResponseMessage -> estimateTextTokens(message.name) + estimateTextTokens(message.response)
      else ->
        message.chunks.sumOf { estimateChunkTokens(it, modelConfig, includeThoughts) } +
          ((message as? Prompt.ContextMessage)?.files?.sumOf { estimateTextTokens(it.fileText ?: "") } ?: 0L)
    }

  /** The messages and the function declarations of [prompt]. */
  fun estimatePromptTokens(prompt: Prompt, modelConfig: ModelConfig?, includeThoughts: Boolean): Long =
    prompt.messages.sumOf { estimateMessageTokens(it, modelConfig, includeThoughts) } +
      prompt.functions.sumOf { estimateTextTokens(it.name + it.description + it.inputSchema) }
}
