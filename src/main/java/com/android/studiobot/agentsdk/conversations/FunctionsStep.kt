package com.android.studiobot.agentsdk.conversations

import com.android.studiobot.datamodel.conversations.InputStep
import com.android.studiobot.datamodel.conversations.StepStatus
import com.android.studiobot.datamodel.conversations.StepType
import com.android.studiobot.datamodel.conversations.ToolFunction

/**
 * Declares to the model the tools it may call. Sent to the model but not shown.
 */
class FunctionsStep(val functions: List<ToolFunction>) : InputStep {
  override val type: StepType
    get() = StepType.FUNCTIONS

  override val status: StepStatus
    get() = StepStatus.DONE

  override val isShownInTimeline: Boolean
    get() = false
}
