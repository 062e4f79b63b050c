package com.android.studiobot.datamodel.conversations

/**
 * A step of the conversation.
 */
interface Step {
  /**
   * The type of the step.
   */
  val type: StepType

  /** Status of whether the step is running, done, etc. */
  val status: StepStatus

  /** Whether the step should be sent to the model or not. */
  val isSentToModel: Boolean
    get() = true

  /** Whether the step should be shown in the UI or not. */
  val isShownInTimeline: Boolean
    get() = true
}
