package com.google.aiplugin.agents

import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

/**
 * Finds the file that a path or URL names: a plain path, a "file://" URL, or an entry inside an
 * archive ("/x/lib.jar!/a/B.class", "jar:file:///x/lib.jar!/a/B.class", "jar:///x/lib.jar!/a").
 * Returns null when nothing exists there.
 */
fun findVirtualFile(pathOrUrl: String): VirtualFile? {
  val path = pathOrUrl.removePrefix("jar:").removePrefix("file:").let {
    // "file:///x" and "jar:///x" keep one leading slash.
    if (it.startsWith("//")) it.substring(2) else it
  }
  return if ("!/" in path) JarFileSystem.getInstance().findFileByPath(path)
  else LocalFileSystem.getInstance().findFileByPath(path)
}

/**
 * Finds the file at [path] in [fileSystem]. With [refresh], the file system is asked to look at
 * the disk again first, so a file that a tool has just written is found. A directory is returned
 * only with [checkForDirs], so that callers that read or write files never get one by mistake.
 * With [allowInnerJars], a path into an archive ("lib.jar!/a/B.class") finds the archive entry.
 */
fun findVirtualFile(
  path: String,
  fileSystem: VirtualFileSystem,
  refresh: Boolean = false,
  checkForDirs: Boolean = false,
  allowInnerJars: Boolean = false,
): VirtualFile? {
  val file =
    if (allowInnerJars && "!/" in path) JarFileSystem.getInstance().findFileByPath(path)
    else if (refresh) fileSystem.refreshAndFindFileByPath(path)
    else fileSystem.findFileByPath(path)
  return file?.takeIf { checkForDirs || !it.isDirectory }
}
