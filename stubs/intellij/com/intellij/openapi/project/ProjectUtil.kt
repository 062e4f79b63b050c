// Stand-in for the IDE platform's ProjectUtil (com.intellij): the project's directory as a virtual file.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

object ProjectUtil {
  /** The project's base directory, or null when it has none or it does not exist. */
  @JvmStatic fun guessProjectDir(project: Project): VirtualFile? =
    project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
}
