// Stand-in for the IDE platform's FileUtil (com.intellij): path helpers that work on the text of
// paths, without touching the disk.
package com.intellij.openapi.util.io

import com.intellij.openapi.util.SystemInfo
import java.io.File

object FileUtil {
  private val userHome: String get() = toCanonicalPath(System.getProperty("user.home"))

  /** Turns backslashes into slashes. */
  @JvmStatic fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

  /**
   * Normalizes a path as text: slashes only, no `.` segments, `..` folded into its parent, no
   * doubled or trailing slash. Symbolic links are not resolved.
   */
  @JvmStatic fun toCanonicalPath(path: String): String {
    val text = toSystemIndependentName(path)
    val absolute = text.startsWith("/")
    val segments = ArrayDeque<String>()
    for (segment in text.split('/')) {
      when {
        segment.isEmpty() || segment == "." -> {}
        segment == ".." && segments.isNotEmpty() && segments.last() != ".." -> segments.removeLast()
        segment == ".." && absolute -> {}
        else -> segments.addLast(segment)
      }
    }
    val joined = segments.joinToString("/")
    return if (absolute) "/$joined" else joined
  }

  @JvmStatic fun pathsEqual(path1: String?, path2: String?): Boolean {
    if (path1 == null || path2 == null) return path1 == path2
    return toCanonicalPath(path1).equals(toCanonicalPath(path2), ignoreCase = SystemInfo.isWindows)
  }

  @JvmStatic fun filesEqual(file1: File?, file2: File?): Boolean = pathsEqual(file1?.path, file2?.path)

  /**
   * Whether [file] lies under [ancestor] (or is it, unless [strict]), by comparing the path texts
   * segment by segment, so "/a/bc" is not under "/a/b".
   */
  @JvmStatic fun isAncestor(ancestor: File, file: File, strict: Boolean): Boolean {
    val parent = toCanonicalPath(ancestor.path)
    val child = toCanonicalPath(file.path)
    if (pathsEqual(parent, child)) return !strict
    val prefix = if (parent.endsWith("/")) parent else "$parent/"
    return child.startsWith(prefix, ignoreCase = SystemInfo.isWindows)
  }

  /** "~" and "~/x" become the user's home and a path under it; other paths stay as they are. */
  @JvmStatic fun expandUserHome(path: String): String = when {
    path == "~" -> System.getProperty("user.home")
    path.startsWith("~/") || path.startsWith("~\\") -> System.getProperty("user.home") + path.substring(1)
    else -> path
  }

  /** A path under the user's home is shown as "~/…"; others are returned unchanged. */
  @JvmStatic fun getLocationRelativeToUserHome(path: String): String {
    val canonical = toCanonicalPath(path)
    return when {
      canonical == userHome -> "~"
      isAncestor(File(userHome), File(canonical), true) -> "~" + canonical.substring(userHome.trimEnd('/').length)
      else -> path
    }
  }
}
