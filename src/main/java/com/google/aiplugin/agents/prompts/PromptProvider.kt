package com.google.aiplugin.agents.prompts

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext

/** Gives the prompt an agent starts from, such as its system instructions. */
interface PromptProvider {
  /** The starting prompt; null to start from an empty one. */
  suspend fun prompt(context: InvocationContext): Prompt?
}

/** The instructions of the general agent that works on the user's project. */
class DefaultPromptProvider : PromptProvider {
  override suspend fun prompt(context: InvocationContext): Prompt =
    PromptBuilderImpl(context.project)
      .apply {
        systemMessage {
          text(
            """
              You are a coding assistant working in an IDE on the project "${context.project.name}" at ${context.project.basePath}.
              Use the tools you are given to look at the project's files before you answer or change them, and use
              absolute paths. Keep your answers short, and say what you changed.
            """
              .trimIndent(),
            emptyList(),
          )
        }
      }
      .build()
}
