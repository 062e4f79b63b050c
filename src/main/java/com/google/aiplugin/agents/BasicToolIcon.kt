/*
 * Pairs each kind of built-in tool or permission with its Compose icon key, and offers it through
 * ToolIcon for the chat to draw.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose
import org.jetbrains.jewel.ui.icon.IconKey

/**
 * The icons shared by the built-in tools and permissions.
 */
enum class BasicToolIcon(key: IconKey) : ToolIcon {
  EDIT(AgentCoreIconsCompose.ToolCalls.edit),
  EXECUTE(AgentCoreIconsCompose.ToolCalls.execute),
  GITIGNORE(AgentCoreIconsCompose.ToolCalls.gitignore),
  MCP(AgentCoreIconsCompose.ToolCalls.mcp),
  READ(AgentCoreIconsCompose.ToolCalls.read),
  SEARCH(AgentCoreIconsCompose.ToolCalls.search),
  TERMINAL(AgentCoreIconsCompose.ToolCalls.terminal),
  WEB(AgentCoreIconsCompose.ToolCalls.web);

  /**
   * Created once per constant when the enum initializes, so every reader gets the same KeyedIcon.
   */
  override val icon = KeyedIcon(key)
}
