/*
 * Requires implementations to expose a tool's name as toolName.
 */
package com.android.studiobot.agentsdk.tools

interface ToolDefinition {
  val toolName: String
}
