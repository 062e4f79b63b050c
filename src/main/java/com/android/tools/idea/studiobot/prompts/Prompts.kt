package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.compression.TokenEstimator
import com.intellij.openapi.project.Project

/**
 * [base] with the messages of [addition] appended; the functions, mode and metadata of [base] are
 * kept, and so is its token count, grown by the estimate of the added messages.
 */
@Suppress("UNUSED_PARAMETER")
fun appendPrompt(project: Project, base: Prompt, addition: Prompt): Prompt =
  Prompt(base.messages + addition.messages, base.functions, base.functionCallingMode, base.promptMetadata).also {
    adjustTokenEstimate(it, base)
  }

/**
 * Sets the token count of [newPrompt], which starts with the messages of [basePrompt]: the count of
 * [basePrompt] plus the estimate of the messages after them. An unknown count (0) stays unknown.
 */
fun adjustTokenEstimate(newPrompt: Prompt, basePrompt: Prompt) {
  if (basePrompt.tokens <= 0L) return
  newPrompt.tokens =
    basePrompt.tokens +
      newPrompt.messages.drop(basePrompt.messages.size).sumOf { TokenEstimator.estimateMessageTokens(it, null, true) }
}

/**
 * [prompt] with the text of its memory message replaced by [memoryText]; a prompt without one is
 * returned as it is. The token count is estimated anew when it was known.
 */
@Suppress("UNUSED_PARAMETER")
fun updateMemoryInPrompt(project: Project, prompt: Prompt, memoryText: String): Prompt {
  if (prompt.messages.none { it is Prompt.MemoryMessage }) return prompt
  val messages =
    prompt.messages.map {
      if (it is Prompt.MemoryMessage) Prompt.MemoryMessage(listOf(Prompt.TextChunk(memoryText, emptyList()))) else it
    }
  return Prompt(messages, prompt.functions, prompt.functionCallingMode, prompt.promptMetadata).also {
    if (prompt.tokens > 0L) it.tokens = TokenEstimator.estimatePromptTokens(it, null, true)
  }
}

/** Is told what a context compression summarized, e.g. to show it in the chat. */
fun interface ContextCompressionRecorder {
  /**
   * [summary] replaced the messages [compressed]; [firstKept] is the first message kept as it was,
   * or null when all the history was summarized.
   */
  fun recordSummary(summary: String, compressed: List<Prompt.Message>, firstKept: Prompt.Message?)
}
