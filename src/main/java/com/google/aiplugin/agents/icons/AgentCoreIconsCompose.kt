package com.google.aiplugin.agents.icons

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/** Icons of the agent core, for Compose. The images are plain placeholders. */
object AgentCoreIconsCompose {
  object ToolCalls {
    /** A tool call whose tool has no icon of its own. */
    val generic: IconKey = IntelliJIconKey("icons/agents/toolGeneric.png")
    val edit: IconKey = IntelliJIconKey("icons/agents/edit.png")
    val execute: IconKey = IntelliJIconKey("icons/agents/execute.png")
    val gitignore: IconKey = IntelliJIconKey("icons/agents/gitignore.png")
    val mcp: IconKey = IntelliJIconKey("icons/agents/mcp.png")
    val read: IconKey = IntelliJIconKey("icons/agents/read.png")
    val search: IconKey = IntelliJIconKey("icons/agents/search.png")
    val terminal: IconKey = IntelliJIconKey("icons/agents/terminal.png")
    val web: IconKey = IntelliJIconKey("icons/agents/web.png")
  }
}
