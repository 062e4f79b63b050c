package com.android.studiobot.agentsdk.conversations

import com.android.studiobot.datamodel.conversations.InputStep
import com.android.studiobot.datamodel.conversations.Step
import com.android.studiobot.datamodel.conversations.Trajectory
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A [Trajectory] that the agent appends to as it runs. The views are snapshots, so the UI can read
 * them while the agent adds steps.
 */
class MutableTrajectory : Trajectory {
  override val id: String = UUID.randomUUID().toString()

  private val stepList = CopyOnWriteArrayList<Step>()

  override val steps: List<Step>
    get() = stepList.toList()

  override val executionSteps: List<Step>
    get() = stepList.filter { it.isSentToModel }

  override val timelineSteps: List<Step>
    get() = stepList.filter { it.isShownInTimeline }

  /** Appends [step], which becomes the last of [steps]. */
  fun addStep(step: Step) {
    stepList.add(step)
  }

  /** Appends [steps] in their order. */
  fun addSteps(steps: List<Step>) {
    stepList.addAll(steps)
  }

  /** Removes the input steps that were meant for one run only. */
  fun cleanUpEphemeralSteps() {
    stepList.removeIf { it is InputStep && it.ephemeral }
  }
}
