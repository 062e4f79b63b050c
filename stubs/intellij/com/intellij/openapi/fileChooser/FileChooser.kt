// Stand-in for the IDE platform's file chooser (com.intellij): a Swing JFileChooser; with no
// display it chooses nothing.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.GraphicsEnvironment
import java.io.File
import javax.swing.JFileChooser
import javax.swing.SwingUtilities

/** What a chooser offers: its title, the folder it starts in, and whether several files may be picked. */
class FileChooserDescriptor(
  internal val chooseFiles: Boolean,
  internal val chooseFolders: Boolean,
  internal val chooseMultiple: Boolean,
) {
  internal var title: String = ""
  internal var root: VirtualFile? = null

  fun withTitle(title: String): FileChooserDescriptor = apply { this.title = title }

  fun withRoots(vararg roots: VirtualFile): FileChooserDescriptor = apply { root = roots.firstOrNull() }
}

object FileChooserDescriptorFactory {
  @JvmStatic fun multiFilesOrDirs(): FileChooserDescriptor = FileChooserDescriptor(true, true, true)
}

object FileChooser {
  /** Shows the chooser and waits; returns the chosen files, or none when cancelled. */
  @JvmStatic fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> {
    if (GraphicsEnvironment.isHeadless()) return emptyArray()
    var chosen: List<File> = emptyList()
    val show = Runnable {
      val chooser = JFileChooser((toSelect ?: descriptor.root)?.path).apply {
        dialogTitle = descriptor.title
        isMultiSelectionEnabled = descriptor.chooseMultiple
        fileSelectionMode = when {
          descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
          descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
          else -> JFileChooser.FILES_ONLY
        }
      }
      if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
        chosen = if (descriptor.chooseMultiple) chooser.selectedFiles.toList() else listOf(chooser.selectedFile)
      }
    }
    if (SwingUtilities.isEventDispatchThread()) show.run() else SwingUtilities.invokeAndWait(show)
    return chosen.mapNotNull { LocalFileSystem.getInstance().findFileByPath(it.path) }.toTypedArray()
  }
}
