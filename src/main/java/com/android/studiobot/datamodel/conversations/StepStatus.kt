package com.android.studiobot.datamodel.conversations

/**
 * Entries are listed in lifecycle order from PENDING to DONE; INVALID marks a call that was not
 * valid.
 */
enum class StepStatus {
  /** Waiting for its turn. */
  PENDING,

  /** Being prepared for execution. */
  PREPARING,

  /** Currently running. */
  RUNNING,

  /** Awaiting an asynchronous response. */
  WAITING,

  /** Finished successfully. */
  DONE,

  /** The call was not valid. */
  INVALID
}
