package com.android.studiobot.agentsdk.tools

import com.android.studiobot.agentsdk.conversations.MutableToolCallStep

/**
 * A tool handler is what is responsible for all runtime use of a tool.
 */
interface ToolHandler {
  /**
   * This method is invoked for tool use steps, and is responsible for doing whatever the tool
   * is supposed to do.
   */
  suspend fun run(step: MutableToolCallStep)
}
