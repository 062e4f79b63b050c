package com.android.studiobot.datamodel.conversations

/**
 * The first three types carry setup information; the rest record the conversation itself.
 */
enum class StepType {
  /** System instructions */
  SYSTEM,

  /** Predefined functions and their descriptions. */
  FUNCTIONS,

  /** Metadata and context in which the conversation is running */
  CONTEXT,

  USER_QUERY,

  MODEL_RESPONSE,

  TOOL_CALL,

  COMPRESSION,

  ERROR
}
