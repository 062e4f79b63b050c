// Stand-in for the IDE platform's WriteCommandAction (com.intellij): an undoable command that
// changes documents; the stand-in keeps no undo stack and no write lock, so it runs the command.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

object WriteCommandAction {
  @JvmStatic fun runWriteCommandAction(project: Project?, commandName: String, groupId: String?, runnable: Runnable) {
    runnable.run()
  }
}
