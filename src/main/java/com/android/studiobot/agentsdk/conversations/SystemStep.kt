package com.android.studiobot.agentsdk.conversations

import com.android.studiobot.datamodel.conversations.InputStep
import com.android.studiobot.datamodel.conversations.StepStatus
import com.android.studiobot.datamodel.conversations.StepType

/**
 * The agent's instructions, which open its trajectory. Sent to the model but not shown.
 */
class SystemStep(val text: String) : InputStep {
  override val type: StepType
    get() = StepType.SYSTEM

  override val status: StepStatus
    get() = StepStatus.DONE

  override val isShownInTimeline: Boolean
    get() = false
}
