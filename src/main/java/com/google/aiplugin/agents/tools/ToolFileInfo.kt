package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.projectRelativePath
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * How the chat shows a file a tool works on: its [name], its [path], and its path relative to
 * the project when it lies inside it ([relativePath], else the full path).
 */
data class ToolFileInfo(val name: String, val path: String, val relativePath: String) {
  companion object {
    fun fromVirtualFile(file: VirtualFile, project: Project): ToolFileInfo =
      ToolFileInfo(file.name, file.path, file.projectRelativePath(project) ?: file.path)
  }
}
