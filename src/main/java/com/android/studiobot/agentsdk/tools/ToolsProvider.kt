package com.android.studiobot.agentsdk.tools

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Provides the [ToolSet]s it knows by id. Providers are registered in plugin.xml under
 * `com.android.studiobot.toolsProvider`.
 */
interface ToolsProvider {
  /** The tool set with [id] for [project], or null when this provider has none for it. */
  fun getInstance(project: Project?, id: ToolSetId): ToolSet?

  companion object {
    private val EP_NAME = ExtensionPointName<ToolsProvider>("com.android.studiobot.toolsProvider")

    /** The tool set with [id] from the first registered provider that has one. */
    fun getInstance(project: Project?, id: ToolSetId): ToolSet? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.getInstance(project, id) }
  }
}
