// Stand-in for the IDE platform's ToolWindowFactory (com.intellij): what fills a tool window that
// plugin.xml names with a `factoryClass`.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

/** Fills [ToolWindow]s with their tabs. */
interface ToolWindowFactory {
  /** Adds the tabs of [toolWindow] of [project]. */
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}
