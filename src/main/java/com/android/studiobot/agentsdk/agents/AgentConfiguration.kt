package com.android.studiobot.agentsdk.agents

import com.android.studiobot.agentsdk.conversations.ContextStep
import com.android.studiobot.agentsdk.tools.ToolSetId

/**
 * What an agent is: its instructions, the tool sets it may use, and what its conversation starts
 * with.
 *
 * @property systemPrompt The instructions that open the agent's trajectory.
 * @property tools The tool sets the agent may call.
 * @property contextSteps Steps added after the system prompt, before any query.
 * @property declareTools Whether the trajectory declares the tools' functions to the model.
 * @property includeToolInstructions Whether the tool sets' instructions follow the system prompt.
 * @property includeDeferredTools Whether deferred tool sets are declared and instructed up front
 *   too; their tools can be called either way.
 */
class AgentConfiguration private constructor(
  val systemPrompt: String,
  val tools: Set<ToolSetId>,
  val contextSteps: List<ContextStep>,
  val declareTools: Boolean,
  val includeToolInstructions: Boolean,
  val includeDeferredTools: Boolean,
) {
  companion object {
    /** An agent configuration; the parameters are the properties of the same names. */
    fun create(
      systemPrompt: String,
      tools: Set<ToolSetId>,
      contextSteps: List<ContextStep>,
      declareTools: Boolean,
      includeToolInstructions: Boolean,
      includeDeferredTools: Boolean,
    ): AgentConfiguration =
      AgentConfiguration(
        systemPrompt,
        tools,
        contextSteps,
        declareTools,
        includeToolInstructions,
        includeDeferredTools,
      )
  }
}
