/*
 * Defines the "task" tool, which runs a caller-supplied prompt in a sub-agent. The tool's only
 * argument is that prompt. TaskToolHandler builds a fixed system prompt and an AgentConfiguration
 * covering every ToolSetId. It then hands the step, a TaskPayload, the invocation context, that
 * configuration and the prompt to the inherited runAgent. TaskPayload supplies the name and the
 * running and completed display texts, and it reuses the same NAME as the tool.
 */
package com.android.studiobot.agentsdk.impl.tools

import com.android.studiobot.agentsdk.agents.AgentConfiguration
import com.android.studiobot.agentsdk.conversations.MutableToolCallStep
import com.android.studiobot.agentsdk.tools.InvocationContext
import com.android.studiobot.agentsdk.tools.Tool
import com.android.studiobot.agentsdk.tools.ToolArgument
import com.android.studiobot.agentsdk.tools.ToolDescription
import com.android.studiobot.agentsdk.tools.ToolResult
import com.android.studiobot.agentsdk.tools.ToolSetId
import kotlinx.serialization.Serializable

/**
 * Shared by the tool and its payload so both report the same name.
 */
private val NAME = "task"

@ToolResult(description = "The result of the sub-agent execution")
@ToolDescription(summary = "Runs a task in a sub-agent", examples = [])
class TaskTool : Tool<TaskTool.Args> {
  override val name: String
    get() = NAME

  @Serializable
  data class Args(@ToolArgument(description = "The prompt to run") val prompt: String)

  class TaskToolHandler(private val context: InvocationContext, private val args: Args) :
    AbstractSubAgentToolHandler() {
    override suspend fun run(step: MutableToolCallStep) {
      // trimIndent strips the common indentation. The prompt ends on the "requested task" heading,
      // but the task text is not appended here; it reaches runAgent separately as args.prompt.
      val systemPrompt =
        """
        You are a sub-agent running a task requested from another agent. You MUST complete the
        task and return a result.

        You MUST use the hand_off tool to return the result, otherwise the parent
        agent will not get anything from this sub-agent, and this run will be considered failed.

        The requested task is:

        """
          .trimIndent()
      // ToolSetId.entries.toSet() gives the sub-agent configuration every declared tool set id.
      val config =
        AgentConfiguration.create(
          systemPrompt,
          ToolSetId.entries.toSet(),
          emptyList(),
          true,
          true,
          false,
        )

      val payload = TaskPayload()
      runAgent(step, payload, context, config, args.prompt)
    }
  }

  override fun createHandler(context: InvocationContext, args: Args): TaskToolHandler {
    return TaskToolHandler(context, args)
  }

  /**
   * Both texts echo the prompt; for example, prompt "build app" shows "Running task: build app".
   */
  class TaskPayload : AbstractSubAgentPayload<Args>() {
    override val name: String
      get() = NAME

    override fun getRunningDisplayText(args: Args): String {
      return "Running task: ${args.prompt}"
    }

    override fun getCompletedDisplayText(args: Args): String {
      return "Completed task: ${args.prompt}"
    }
  }
}
