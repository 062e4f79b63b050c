/*
 * Runs a model's tool call by finding a tool by name, running its handler against the mutable
 * step, and recording the status and response on that step. createFrom builds the tool list from
 * the project's tool providers and appends a hand-off tool only for sub-agents.
 */
package com.android.studiobot.agentsdk.harness

import com.android.studiobot.agentsdk.agents.AgentConfiguration
import com.android.studiobot.agentsdk.conversations.MutableToolCallStep
import com.android.studiobot.agentsdk.impl.tools.HandOffTool
import com.android.studiobot.agentsdk.tools.InvocationContext
import com.android.studiobot.agentsdk.tools.Tool
import com.android.studiobot.agentsdk.tools.ToolsProvider
import com.android.studiobot.datamodel.conversations.StepStatus
import com.android.studiobot.datamodel.tools.Response
import com.android.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException

class ToolCallProcessor(val toolList: Collection<Tool<*>>) {
  suspend fun handleToolCall(step: MutableToolCallStep, context: InvocationContext) {
    // With duplicate names, the first tool in list order wins. An unknown name marks the step
    // invalid without running anything.
    val tool: Tool<*>? = toolList.firstOrNull { it.name == step.toolName }
    if (tool == null) {
      step.status = StepStatus.INVALID
      step.response =
        Response.error("Tool ${step.toolName} not found", ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
      return
    }
    // Handler creation sits outside the try, so anything it throws reaches the caller and leaves
    // the step status as it was.
    val handler = tool.createToolHandler(context, step.args)
    step.status = StepStatus.RUNNING
    try {
      handler.run(step)
      step.status = StepStatus.DONE
    } catch (e: CancellationException) {
      step.response = Response.error(e.message, ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED)
      step.status = StepStatus.INVALID
      throw e
    } catch (e: Throwable) {
      step.response = Response.error(e.message, ToolExecutionStatus.ERROR_OCCURRED)
      step.status = StepStatus.INVALID
    }
  }

  companion object {
    fun createFrom(
      agentConfiguration: AgentConfiguration,
      isSubAgent: Boolean,
      project: Project,
    ): ToolCallProcessor {
      val tools = mutableListOf<Tool<*>>()
      // Configured entries with no provider instance are skipped.
      tools.addAll(
        agentConfiguration.tools
          .mapNotNull { ToolsProvider.getInstance(project, it) }
          .flatMap { it.getTools(project) }
      )
      if (isSubAgent) {
        tools.add(HandOffTool())
      }
      return ToolCallProcessor(tools)
    }
  }
}
