// Stand-in for the IDE platform's editor navigation (com.intellij): the editor is not drawn here;
// FileEditorManager keeps which files of the project are open, which one is selected and the line
// its caret is on.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A place in a file to go to: the file, and a 0-based line (-1 for none). */
class OpenFileDescriptor(val project: Project, val file: VirtualFile, val line: Int = -1) {
  /** Opens the file in the editor at the line, and selects it if [requestFocus]. */
  fun navigate(requestFocus: Boolean) {
    FileEditorManager.getInstance(project).open(this, requestFocus)
  }
}

/** The project's open editors. */
class FileEditorManager(private val project: Project) {
  private val open = LinkedHashMap<VirtualFile, Int>()

  var selectedFile: VirtualFile? = null
    private set

  /** The caret line of an open file. */
  fun caretLine(file: VirtualFile): Int? = synchronized(open) { open[file] }

  internal fun open(descriptor: OpenFileDescriptor, focus: Boolean) {
    synchronized(open) { open[descriptor.file] = maxOf(descriptor.line, 0) }
    if (focus || selectedFile == null) selectedFile = descriptor.file
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
