// Stand-in for the IDE platform's ToolWindowManagerListener (com.intellij): the topic of
// tool-window events that plugin.xml listeners subscribe to.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow

/** Told when a tool window is shown. */
interface ToolWindowManagerListener {
  fun toolWindowShown(toolWindow: ToolWindow) {}
}
