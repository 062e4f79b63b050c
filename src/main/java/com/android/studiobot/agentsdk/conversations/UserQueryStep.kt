package com.android.studiobot.agentsdk.conversations

import com.android.studiobot.datamodel.conversations.InputStep
import com.android.studiobot.datamodel.conversations.StepStatus
import com.android.studiobot.datamodel.conversations.StepType

/**
 * A query to the agent, from the user or, for a sub-agent, from its parent.
 */
class UserQueryStep(val query: String) : InputStep {
  override val type: StepType
    get() = StepType.USER_QUERY

  override val status: StepStatus
    get() = StepStatus.DONE
}
