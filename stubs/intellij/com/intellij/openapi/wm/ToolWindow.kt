// Stand-in for the IDE platform's ToolWindow (com.intellij): a tool window of one project, with
// its tabs; showing it tells the project's ToolWindowManagerListener listeners.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent
import javax.swing.JPanel

/** The tool window [id] of [project]. */
class ToolWindow(val id: String, val project: Project) {
  val contentManager = ContentManager()

  /** What the window shows: its selected tab's component (this stand-in shows one tab at a time). */
  val component: JComponent get() = contentManager.selectedContent?.component ?: JPanel()

  /** Shows the window: tells the project's listeners, then runs [runnable]. */
  fun show(runnable: Runnable? = null) {
    ToolWindowManager.getInstance(project).listeners.forEach { it.toolWindowShown(this) }
    runnable?.run()
  }
}
