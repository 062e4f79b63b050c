package com.google.aiplugin.agents

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem

/**
 * Opens what a clicked link names: a web address in the browser, or a file (a path, a "file://"
 * URL or an archive entry) in the editor at [line] (1-based; -1 for none). Unless [silently], the
 * editor takes the focus, and a file that does not exist is reported in the log.
 */
fun navigateToPath(
  project: Project,
  path: String,
  line: Int = -1,
  localFileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  silently: Boolean = true,
) {
  if (path.startsWith("http://") || path.startsWith("https://")) {
    BrowserUtil.browse(path)
    return
  }
  val file =
    if (path.contains(':') && !path.matches(Regex("^[A-Za-z]:.*"))) findVirtualFile(path)
    else findVirtualFile(path, localFileSystem, checkForDirs = true, allowInnerJars = true)
  if (file == null) {
    if (!silently) Logger.getInstance(OpenFileDescriptor::class.java).warn("Cannot open $path: no such file")
    return
  }
  OpenFileDescriptor(project, file, if (line > 0) line - 1 else -1).navigate(!silently)
}
