package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow

/** Answers a user's prompt, calling tools as the model asks. */
interface Agent {
  /** Runs a turn for [prompt], the user's new message, and streams the answer. */
  suspend fun run(context: InvocationContext, prompt: Prompt): Flow<Content>
}

/** A tool whose work goes beyond one function, such as running another agent; it is offered like any tool. */
interface AgentTool<Args : Any> : Tool<Args>

/** Gives the text the agent remembers across sessions, put in the prompt's memory message. */
fun interface MemoryProvider {
  fun getMemoryPrompt(context: InvocationContext): String
}
