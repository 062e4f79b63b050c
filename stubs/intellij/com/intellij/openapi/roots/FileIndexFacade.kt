// Stand-in for the IDE platform's FileIndexFacade (com.intellij): the project's content is its
// directory, less the files the IDE ignores (version-control folders and the like); there are no
// libraries or excluded folders.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

/** Answers which part of the project a file belongs to. */
class FileIndexFacade(private val project: Project) {
  private fun underProject(file: VirtualFile): Boolean =
    ProjectUtil.guessProjectDir(project)?.let { VfsUtilCore.isAncestor(it, file, false) } ?: false

  fun isInContent(file: VirtualFile): Boolean = underProject(file) && !isUnderIgnored(file)

  fun isInLibrary(file: VirtualFile): Boolean = false

  /** A file in (or being) a folder that the IDE ignores, such as `.git`. */
  fun isUnderIgnored(file: VirtualFile): Boolean =
    underProject(file) && file.path.split('/', '!').any { it in IGNORED_NAMES }

  fun isExcludedFile(file: VirtualFile): Boolean = false

  companion object {
    private val IGNORED_NAMES = setOf(".git", ".hg", ".svn", "CVS", "__pycache__", ".DS_Store")

    @JvmStatic fun getInstance(project: Project): FileIndexFacade = project.getService(FileIndexFacade::class.java)
  }
}
