// Stand-in for the IDE platform's ProjectFileIndex (com.intellij): the project's content is its
// directory less the ignored folders (as FileIndexFacade says), walked on disk.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** Visits files; returning false stops the walk. */
fun interface ContentIterator {
  fun processFile(file: VirtualFile): Boolean
}

class ProjectFileIndex private constructor(private val project: Project) {
  fun isInContent(file: VirtualFile): Boolean = FileIndexFacade.getInstance(project).isInContent(file)

  /** Visits every file and directory of the project's content; false when [iterator] stopped it. */
  fun iterateContent(iterator: ContentIterator): Boolean {
    val root = ProjectUtil.guessProjectDir(project) ?: return true
    val facade = FileIndexFacade.getInstance(project)
    return File(root.path).walkTopDown()
      .onEnter { dir -> LocalFileSystem.getInstance().findFileByPath(dir.path)?.let { !facade.isUnderIgnored(it) } ?: false }
      .mapNotNull { LocalFileSystem.getInstance().findFileByPath(it.path) }
      .filter { !facade.isUnderIgnored(it) }
      .all { iterator.processFile(it) }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectFileIndex = project.getService(ProjectFileIndex::class.java)
  }
}
