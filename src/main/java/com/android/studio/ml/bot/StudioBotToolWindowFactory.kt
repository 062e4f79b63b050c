package com.android.studio.ml.bot

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

/** Fills the "StudioBot" tool window: a tab for each [ResponseMode], named as the mode switch finds it. */
class StudioBotToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    for (mode in ResponseMode.entries) {
      toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(ChatConsole(project), mode.displayName, false))
    }
  }
}
