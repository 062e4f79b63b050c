package com.android.tools.idea.studiobot

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/**
 * Tells whether the assistant may see a project file. `.aiexclude` files keep files from the
 * assistant, and `.gitignore` files mark files that are normally kept from it too. Both use the
 * gitignore pattern syntax, and apply to the folder they sit in and everything below it.
 */
class AiExcludeService(private val project: Project) {
  enum class ExclusionStatus {
    ALLOWED,
    NOT_IN_PROJECT_OR_VCS,
    EXCLUDED_BY_AIEXCLUDE,
    EXCLUDED_BY_GITIGNORE,
  }

  /** Whether [file] is in the project folder and, if so, whether an ignore file keeps it from the assistant. */
  fun getExclusionStatus(file: VirtualFile): ExclusionStatus {
    val root = ProjectUtil.guessProjectDir(project) ?: return ExclusionStatus.NOT_IN_PROJECT_OR_VCS
    val relativePath = if (file.isInLocalFileSystem) VfsUtilCore.getRelativePath(file, root) else null
    if (relativePath == null) return ExclusionStatus.NOT_IN_PROJECT_OR_VCS
    val rootDir = File(root.path)
    return when {
      isIgnored(rootDir, relativePath, file.isDirectory, ".aiexclude") -> ExclusionStatus.EXCLUDED_BY_AIEXCLUDE
      isIgnored(rootDir, relativePath, file.isDirectory, ".gitignore") -> ExclusionStatus.EXCLUDED_BY_GITIGNORE
      else -> ExclusionStatus.ALLOWED
    }
  }

  /**
   * A path is ignored when it, or one of the folders above it, is matched by the last matching
   * pattern of the ignore files above it; as in git, a file in an ignored folder cannot be
   * re-included.
   */
  private fun isIgnored(root: File, relativePath: String, isDirectory: Boolean, ignoreFileName: String): Boolean {
    if (relativePath.isEmpty()) return false
    val segments = relativePath.split('/')
    for (depth in 1..segments.size) {
      val prefixIsDirectory = depth < segments.size || isDirectory
      var ignored = false
      // Ignore files in deeper folders come later, so their patterns take precedence.
      for (dirDepth in 0 until depth) {
        val ignoreFile = File(root, segments.take(dirDepth).joinToString("/") + "/" + ignoreFileName)
        if (!ignoreFile.isFile) continue
        val pathInDir = segments.subList(dirDepth, depth).joinToString("/")
        for (pattern in parsePatterns(ignoreFile)) {
          if (pattern.matches(pathInDir, prefixIsDirectory)) ignored = !pattern.negated
        }
      }
      if (ignored) return true
    }
    return false
  }

  private class Pattern(val regex: Regex, val negated: Boolean, val directoryOnly: Boolean, val anchored: Boolean) {
    fun matches(path: String, isDirectory: Boolean): Boolean {
      if (directoryOnly && !isDirectory) return false
      return regex.matches(if (anchored) path else path.substringAfterLast('/'))
    }
  }

  private fun parsePatterns(file: File): List<Pattern> = file.readLines().mapNotNull { line ->
    var text = line.trimEnd()
    if (text.isEmpty() || text.startsWith("#")) return@mapNotNull null
    val negated = text.startsWith("!")
    if (negated) text = text.substring(1)
    val directoryOnly = text.endsWith("/")
    text = text.trimEnd('/')
    // A pattern with a slash before its end is relative to the ignore file's folder; one without
    // matches a name at any depth.
    val anchored = '/' in text
    text = text.removePrefix("/")
    if (text.isEmpty()) null else Pattern(globToRegex(text), negated, directoryOnly, anchored)
  }

  private fun globToRegex(glob: String): Regex {
    val regex = StringBuilder()
    var i = 0
    while (i < glob.length) {
      when {
        glob.startsWith("**/", i) -> { regex.append("(?:.*/)?"); i += 3 }
        glob.startsWith("**", i) -> { regex.append(".*"); i += 2 }
        glob[i] == '*' -> { regex.append("[^/]*"); i++ }
        glob[i] == '?' -> { regex.append("[^/]"); i++ }
        glob[i] == '[' && glob.indexOf(']', i) > i -> {
          val end = glob.indexOf(']', i)
          regex.append('[').append(glob.substring(i + 1, end).replace("\\", "\\\\").replaceFirst("!", "^")).append(']')
          i = end + 1
        }
        glob[i] == '\\' && i + 1 < glob.length -> { regex.append(Regex.escape(glob[i + 1].toString())); i += 2 }
        else -> { regex.append(Regex.escape(glob[i].toString())); i++ }
      }
    }
    return Regex(regex.toString())
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): AiExcludeService = project.getService(AiExcludeService::class.java)
  }
}
