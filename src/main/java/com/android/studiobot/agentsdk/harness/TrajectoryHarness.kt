/*
 * Defines running a trajectory with a tool processor and an optional update callback. The
 * companion returns a new default harness on every call.
 */
package com.android.studiobot.agentsdk.harness

import com.android.studiobot.agentsdk.conversations.MutableTrajectory
import com.android.studiobot.agentsdk.tools.InvocationContext
import com.android.studiobot.datamodel.conversations.Trajectory

interface TrajectoryHarness {
  suspend fun run(
    trajectory: MutableTrajectory,
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessor,
    trajectoryUpdater: ((Trajectory) -> Unit)? = null,
  )

  companion object {
    fun getDefaultHarness(): TrajectoryHarness {
      return DefaultTrajectoryHarness()
    }
  }
}
