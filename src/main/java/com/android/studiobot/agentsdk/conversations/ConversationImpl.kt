package com.android.studiobot.agentsdk.conversations

import com.android.studiobot.agentsdk.agents.AgentConfiguration
import com.android.studiobot.agentsdk.harness.AgentExecutor
import com.android.studiobot.agentsdk.harness.ToolCallProcessor
import com.android.studiobot.agentsdk.tools.InvocationContext
import com.android.studiobot.agentsdk.tools.ToolsProvider
import com.android.studiobot.agentsdk.tools.toPromptFunction
import com.android.studiobot.datamodel.tools.Response
import com.intellij.openapi.project.Project

/**
 * One agent's conversation: it owns the agent's trajectory, opened with the agent's instructions,
 * tool declarations and context steps, and runs the agent over it.
 */
class ConversationImpl(agentConfig: AgentConfiguration, project: Project, isSubAgent: Boolean) {
  /** The agent's own trajectory; a parent agent's tool step shows it while the agent runs. */
  val trajectory = MutableTrajectory()

  private val toolCallProcessor = ToolCallProcessor.createFrom(agentConfig, isSubAgent, project)
  private val executor = AgentExecutor(trajectory, toolCallProcessor, project)

  init {
    // Deferred tool sets stay out of the prompt unless asked for; their tools can still be called.
    val (hiddenSets, shownSets) =
      agentConfig.tools
        .mapNotNull { ToolsProvider.getInstance(project, it) }
        .partition { it.isDeferred && !agentConfig.includeDeferredTools }
    val instructions =
      if (agentConfig.includeToolInstructions) shownSets.mapNotNull { it.instruction } else listOf()
    // The instructions come first, so that the system prompt's last words lead into the query.
    trajectory.addStep(SystemStep((instructions + agentConfig.systemPrompt).joinToString("\n\n")))
    if (agentConfig.declareTools) {
      val hiddenTools = hiddenSets.flatMap { it.getTools(project) }.map { it.name }.toSet()
      trajectory.addStep(
        FunctionsStep(
          toolCallProcessor.toolList.filter { it.name !in hiddenTools }.map { it.toPromptFunction() }
        )
      )
    }
    trajectory.addSteps(agentConfig.contextSteps)
  }

  /**
   * Runs the agent as a sub-agent of the agent that [parentContext] belongs to, on [prompt]; gives
   * the result it handed off, or an error response when it ended without one.
   */
  suspend fun submitSubAgent(prompt: String, parentContext: InvocationContext): Response? =
    executor.runSubAgent(prompt, parentContext)
}
