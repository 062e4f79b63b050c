package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.android.tools.idea.studiobot.prompts.Prompt

/** A message in the timeline. */
sealed interface ComposeMessage {
  /** A question the user sent, as the [prompt] that carried it. */
  class UserQuestion(val prompt: Prompt) : ComposeMessage {
    /** The text the user typed: the text of the prompt's user messages. */
    fun userPromptText(): String =
      prompt.messages.filterIsInstance<Prompt.UserMessage>()
        .flatMap { it.chunks }
        .filterIsInstance<Prompt.TextChunk>()
        .joinToString("\n") { it.text }
  }
}
