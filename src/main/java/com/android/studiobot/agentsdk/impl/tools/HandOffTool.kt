/*
 * Defines the tool a sub-agent calls to finish. The model's result argument is passed into a
 * handler. When run, the handler records the result as the step's payload and as a success
 * response with SUB_AGENT_RESULT status, then stops the agent through the invocation context.
 */
package com.android.studiobot.agentsdk.impl.tools

import com.android.studiobot.agentsdk.conversations.MutableToolCallStep
import com.android.studiobot.agentsdk.tools.InvocationContext
import com.android.studiobot.agentsdk.tools.Tool
import com.android.studiobot.agentsdk.tools.ToolArgument
import com.android.studiobot.agentsdk.tools.ToolCallPayload
import com.android.studiobot.agentsdk.tools.ToolDescription
import com.android.studiobot.agentsdk.tools.ToolHandler
import com.android.studiobot.datamodel.tools.Response
import com.android.studiobot.datamodel.tools.ToolExecutionStatus

import kotlinx.serialization.Serializable

@ToolDescription(
    summary = "Ends the current sub-agent with a response",
    description =
        "This is the only way to end the sub-agent properly. " +
            "You must pass a response that matches the original query.",
    examples = []
)
class HandOffTool : Tool<HandOffTool.Args> {
    @Serializable
    data class Args(
        @ToolArgument(description = "The result of the sub-agent execution")
        val result: String,
    )

    class HandOffPayload(val result: String) : ToolCallPayload<Args> {
        override val name: String
            get() = NAME

        override fun getRunningDisplayText(args: Args): String = "Returning result"

        override fun getCompletedDisplayText(args: Args): String = "Returned result"
    }

    class HandOffHandler(
        private val context: InvocationContext,
        private val result: String
    ) : ToolHandler {
        /**
         * Payload and response are filled in before stopAgent, so the step already holds the
         * result when the agent stops.
         */
        override suspend fun run(step: MutableToolCallStep) {
            step.payload = HandOffPayload(result)
            step.response = Response.success(result, ToolExecutionStatus.SUB_AGENT_RESULT)
            context.stopAgent()
        }
    }

    override fun createHandler(context: InvocationContext, args: Args): HandOffHandler =
        HandOffHandler(context, args.result)

    companion object {
        // Shared by the tool and HandOffPayload, so both report the same name.
        const val NAME = "hand_off"
    }

    override val name: String
        get() = NAME
}
