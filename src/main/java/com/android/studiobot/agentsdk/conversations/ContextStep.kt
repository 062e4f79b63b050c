package com.android.studiobot.agentsdk.conversations

import com.android.studiobot.datamodel.conversations.InputStep
import com.android.studiobot.datamodel.conversations.StepStatus
import com.android.studiobot.datamodel.conversations.StepType

/**
 * Context the model gets ahead of a query, such as the open file. An [ephemeral] step serves one
 * run only: MutableTrajectory.cleanUpEphemeralSteps removes it afterwards.
 */
class ContextStep(val text: String, override val ephemeral: Boolean = false) : InputStep {
  override val type: StepType
    get() = StepType.CONTEXT

  override val status: StepStatus
    get() = StepStatus.DONE
}
