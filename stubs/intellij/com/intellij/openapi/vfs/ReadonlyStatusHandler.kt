// Stand-in for the IDE platform's ReadonlyStatusHandler (com.intellij): makes files writable
// before an edit, as the IDE does after asking the user (here without asking).
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project
import java.io.File

class ReadonlyStatusHandler private constructor() {
  fun ensureFilesWritable(files: Collection<VirtualFile>) {
    files.filter { it.isInLocalFileSystem }.map { File(it.path) }.filter { !it.canWrite() }.forEach { it.setWritable(true) }
  }

  companion object {
    private val instance = ReadonlyStatusHandler()

    @JvmStatic fun getInstance(project: Project): ReadonlyStatusHandler = instance
  }
}
