/*
 * Defines the ask_user tool, whose calls pause the agent until the user replies. Each call builds
 * a Handler that holds the question. Its handle() suspends until answer() supplies the user's
 * text, which becomes the tool's successful response. Both display texts embed the question
 * itself.
 */
package com.google.aiplugin.agents.tools.ui

import com.android.studiobot.agentsdk.tools.ToolArgument
import com.android.studiobot.agentsdk.tools.ToolDescription
import com.android.studiobot.agentsdk.tools.ToolResult
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.CompletableDeferred

@ToolDescription(
  summary = "Asks the user a question and waits for the answer",
  description = "Use it when you cannot go on without a choice or a fact that only the user has.",
  examples = ["ask_user(question = \"Which module should the new screen go in?\")"],
)
@ToolResult(description = "The user's answer, as text")
class AskUserTool : Tool<AskUserTool.Args> {
  data class Args(@ToolArgument(description = "The question, in one or two sentences") val question: String)

  override val name: String = "ask_user"

  override fun getRunningDisplayText(args: Args): String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.askUser.running", args.question)

  override fun getCompletedDisplayText(args: Args): String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.askUser.completed", args.question)

  /**
   * Each call gets its own Handler, so an answer given to one question never completes another.
   */
  override fun createHandler(context: ToolContext, args: Args): Handler = Handler(args.question)

  /** Shows [question] in the chat and waits until the user [answer]s it. */
  class Handler(val question: String) : ToolHandler {
    // A CompletableDeferred completes only once: a second answer() call returns false and is
    // dropped, so handle() keeps the first text.
    private val answer = CompletableDeferred<String>()

    /** Gives the user's answer, which ends the call. */
    fun answer(text: String) {
      answer.complete(text)
    }

    // Waits with no timeout until answer() runs; if the coroutine is cancelled first, await throws
    // and no response is built.
    override suspend fun handle(): Response = Response.success(answer.await())
  }
}
