package com.google.aiplugin.agents

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** The tools the plug-in offers its agents: those registered under `com.google.aiplugin.agents.tool`. */
object ToolsProvider {
  val EP_NAME = ExtensionPointName<Tool<*>>("com.google.aiplugin.agents.tool")

  /** The tools for agents working in [project]; every registered tool works in any project. */
  @Suppress("UNUSED_PARAMETER")
  fun getTools(project: Project?): Set<Tool<*>> = EP_NAME.extensionList.toSet()
}
