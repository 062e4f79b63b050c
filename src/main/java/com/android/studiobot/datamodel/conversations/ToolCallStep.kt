package com.android.studiobot.datamodel.conversations

import com.android.studiobot.datamodel.tools.Response

/** Represents a tool call from the model. */
interface ToolCallStep : Step {
  val toolName: String
  /**
   * Arguments are keyed by name, and values are untyped, so callers must cast them.
   */
  val args: Map<String, Any>
  override val status: StepStatus

  val payload: Payload?

  /**
   * The response that was given to the model.
   */
  val response: Response?
}
