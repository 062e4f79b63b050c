/*
 * Drives one agent conversation by appending steps to a shared mutable trajectory and running a
 * default harness over it with the tool processor. submitUserQuery builds a fresh invocation
 * context from the project, while runSubAgent derives one from a parent context, and both go
 * through the private run. After the harness returns, ephemeral steps are removed, and only
 * sub-agent runs return a response, taken from a final tool call marked as a sub-agent result.
 */
package com.android.studiobot.agentsdk.harness

import com.android.studiobot.agentsdk.agents.RunConfig
import com.android.studiobot.agentsdk.conversations.ContextStep
import com.android.studiobot.agentsdk.conversations.MutableTrajectory
import com.android.studiobot.agentsdk.conversations.UserQueryStep
import com.android.studiobot.agentsdk.tools.InvocationContext
import com.android.studiobot.datamodel.conversations.ToolCallStep
import com.android.studiobot.datamodel.models.GenerationConfig
import com.android.studiobot.datamodel.models.Model
import com.android.studiobot.datamodel.tools.Response
import com.android.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.project.Project

class AgentExecutor(
  private val trajectory: MutableTrajectory,
  private val toolProcessor: ToolCallProcessor,
  private val project: Project,
) {
  suspend fun submitUserQuery(
    query: String,
    model: Model,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
    contextSteps: List<ContextStep> = listOf(),
  ) {
    val invocationContext =
      InvocationContext.create(
        project = project,
        model = model,
        runConfig = runConfig,
        generationConfig = generationConfig,
      )
    // Context steps go in before the query, so they precede it in the history the harness reads.
    trajectory.addSteps(contextSteps)
    trajectory.addStep(UserQueryStep(query))
    run(invocationContext)
  }

  /**
   * Executes the agent as a sub-agent, with a context derived from the parent's context. A non-null
   * query is added to the trajectory before the agent runs; with a null query the agent runs on the
   * existing history.
   */
  suspend fun runSubAgent(agentQuery: String?, parentContext: InvocationContext): Response? {
    val subAgentContext = parentContext.makeSubAgentContext()
    agentQuery?.let { query -> trajectory.addStep(UserQueryStep(query)) }
    return run(subAgentContext)
  }

  /**
   * Cleanup happens before the last step is read, so the check sees the final step that remains
   * once ephemeral steps are removed. A sub-agent gets that step's response only when its status
   * is SUB_AGENT_RESULT, and otherwise gets an error with an empty message. A top-level run always
   * yields null.
   */
  private suspend fun run(context: InvocationContext): Response? {
    val harness = TrajectoryHarness.getDefaultHarness()
    harness.run(trajectory = trajectory, context = context, toolCallProcessor = toolProcessor)
    trajectory.cleanUpEphemeralSteps()
    if (context.isSubAgent) {
      val toolCallStep = trajectory.steps.last() as? ToolCallStep
      toolCallStep?.response?.takeIf { it.executionStatus == ToolExecutionStatus.SUB_AGENT_RESULT }
        ?.let {
          return toolCallStep.response
        }
      return Response.error("", ToolExecutionStatus.SUB_AGENT_ENDED_WITHOUT_RESPONSE)
    } else {
      return null
    }
  }
}
