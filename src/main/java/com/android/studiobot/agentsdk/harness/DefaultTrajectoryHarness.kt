package com.android.studiobot.agentsdk.harness

import com.android.studiobot.agentsdk.conversations.MutableToolCallStep
import com.android.studiobot.agentsdk.conversations.MutableTrajectory
import com.android.studiobot.agentsdk.tools.InvocationContext
import com.android.studiobot.datamodel.conversations.Trajectory
import kotlinx.coroutines.flow.takeWhile

/**
 * The agent loop: the model gets the trajectory's execution steps, each step it answers with is
 * appended, and each tool call among them is run as it arrives. The loop ends when a turn asks for
 * no tool, when the agent is stopped (hand_off does that), or after RunConfig.maxTurns turns.
 */
internal class DefaultTrajectoryHarness : TrajectoryHarness {
  override suspend fun run(
    trajectory: MutableTrajectory,
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessor,
    trajectoryUpdater: ((Trajectory) -> Unit)?,
  ) {
    val model = checkNotNull(context.model) { "The agent has no model" }
    var turns = 0
    while (!context.isAgentStopped) {
      if (turns++ == context.runConfig.maxTurns) {
        throw MaxRetriesExceededException(
          "The agent still calls tools after ${context.runConfig.maxTurns} model turns"
        )
      }
      var calledTool = false
      // Nothing is taken once the agent is stopped, so the step that stopped it stays the last.
      model
        .generateContent(trajectory, context.generationConfig)
        .takeWhile { !context.isAgentStopped }
        .collect { step ->
          trajectory.addStep(step)
          trajectoryUpdater?.invoke(trajectory)
          if (step is MutableToolCallStep) {
            calledTool = true
            toolCallProcessor.handleToolCall(step, context)
            trajectoryUpdater?.invoke(trajectory)
          }
        }
      if (!calledTool) return
    }
  }
}
