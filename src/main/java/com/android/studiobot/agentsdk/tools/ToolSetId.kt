package com.android.studiobot.agentsdk.tools

/**
 * The ids of the tool sets that providers register and agents are given.
 */
enum class ToolSetId {
  /** Running a task in a sub-agent. */
  TASK,
}
