package com.google.aiplugin.agents.logs

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.gson.Gson
import java.io.File

/** Traces an agent run to [file] as JSON Lines: each prompt sent to the model and each piece of its answer. */
class AgentLogger(private val file: File) {
  private val gson = Gson()

  fun logPrompt(prompt: Prompt) {
    append(mapOf("prompt" to prompt.messages.map { it.toString() }, "tokens" to prompt.tokens))
  }

  fun logContent(content: Content) {
    append(mapOf("content" to content.toString()))
  }

  @Synchronized
  private fun append(entry: Map<String, Any>) {
    file.parentFile?.mkdirs()
    file.appendText(gson.toJson(entry) + "\n")
  }
}
