/*
 * Runs a sub-agent as the body of a tool call. A child ConversationImpl is built from the given
 * configuration and the parent's project, and its trajectory is stored on the payload. Whatever
 * the child returns for the prompt becomes the step's response.
 */
package com.android.studiobot.agentsdk.impl.tools

import com.android.studiobot.agentsdk.agents.AgentConfiguration
import com.android.studiobot.agentsdk.conversations.ConversationImpl
import com.android.studiobot.agentsdk.conversations.MutableToolCallStep
import com.android.studiobot.agentsdk.tools.InvocationContext
import com.android.studiobot.agentsdk.tools.ToolHandler
import com.android.studiobot.datamodel.conversations.StepStatus
import com.android.studiobot.datamodel.tools.Response
import com.android.studiobot.datamodel.tools.ToolExecutionStatus

abstract class AbstractSubAgentToolHandler : ToolHandler {

    suspend fun runAgent(
        step: MutableToolCallStep,
        payload: AbstractSubAgentPayload<*>,
        parentContext: InvocationContext,
        agentConfig: AgentConfiguration,
        prompt: String,
    ) {
        // The step must arrive without a payload, so runAgent can be used only once per step.
        if (step.payload != null) throw RuntimeException("Step should not have payload yet")

        val child = ConversationImpl(
            agentConfig,
            parentContext.project,
            true
        )
        // The trajectory is set before the payload goes on the step, so the step never holds a
        // payload whose lateinit trajectory is unset.
        payload.trajectory = child.trajectory
        step.payload = payload

        val response = child.submitSubAgent(prompt, parentContext)
        // If the child yields no response, the step is marked INVALID with an error response
        // instead of DONE.
        if (response != null) {
            step.response = response
            step.status = StepStatus.DONE
        } else {
            step.status = StepStatus.INVALID
            step.response = Response.error(
                "Sub-agent failed to produce a response.",
                ToolExecutionStatus.ERROR_OCCURRED
            )
        }
    }
}
