// Stand-in for the IDE platform's VfsUtilCore (com.intellij): path relations between virtual files.
package com.intellij.openapi.vfs

import java.io.File

object VfsUtilCore {
  /** Whether [ancestor] is [file] (unless [strict]) or a directory above it. */
  @JvmStatic fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean {
    if (ancestor.fileSystem != file.fileSystem) return false
    if (ancestor.path == file.path) return !strict
    return file.path.startsWith(ancestor.path.trimEnd('/') + "/")
  }

  /** The path of [file] below [ancestor], with '/' separators; null when it is not below it. */
  @JvmStatic fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? =
    if (isAncestor(ancestor, file, false)) file.path.removePrefix(ancestor.path).trimStart('/') else null

  @JvmStatic fun virtualToIoFile(file: VirtualFile): File = File(file.path)

  @JvmStatic fun fileToUrl(file: File): String = "file://" + file.absolutePath.replace(File.separatorChar, '/')
}
