package com.android.studiobot.datamodel.conversations

/**
 * A step in the conversation that represents input.
 */
interface InputStep : Step {
  /** Whether this input step should be ephemeral or not */
  val ephemeral: Boolean
    get() = false
}
