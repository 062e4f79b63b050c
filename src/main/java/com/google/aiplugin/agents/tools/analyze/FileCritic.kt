package com.google.aiplugin.agents.tools.analyze

import com.google.aiplugin.agents.projectRelativePath
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A problem found in a file, at its 1-based [line]. */
data class Warning(val severity: Severity, val description: String, val line: Int) {
  enum class Severity { ERROR, WARNING }
}

/**
 * Checks the files an agent edits, so that the agent hears of the errors its edit introduced:
 * in code files, brackets that are not closed or not opened, and comments or strings left open.
 */
object FileCritic {
  private val CODE_EXTENSIONS = setOf("kt", "kts", "java", "groovy", "gradle", "scala", "js", "ts", "c", "cc", "cpp", "h", "hpp", "cs", "go", "rs", "swift", "dart")
  private val CLOSING = mapOf(')' to '(', ']' to '[', '}' to '{')

  /** The problems of [warnings], against which the problems after an edit are compared. */
  class Analysis(val warnings: List<Warning>)

  /** The problems that an edit [introduced]: those found after it that were not there before. */
  class ChangeAnalysis(val introduced: List<Warning>) {
    /** [prefix] followed by the list of the introduced problems in [file], for the model. */
    fun describe(prefix: String, project: Project, file: VirtualFile): String =
      "$prefix, but the edit introduced these problems in ${file.projectRelativePath(project) ?: file.path}:\n" +
        introduced.joinToString("\n") { "- line ${it.line}: ${it.severity}: ${it.description}" }
  }

  /** The problems of [file]'s current text. */
  suspend fun analyzeFile(project: Project, file: VirtualFile): Analysis =
    Analysis(readAction { FileDocumentManager.getInstance().getDocument(file)?.let { check(file.name, it.text) }.orEmpty() })

  /** Saves [document], so that what is analyzed next is the edited text. */
  fun flushDocumentEdits(project: Project, document: Document) = FileDocumentManager.getInstance().saveDocument(document)

  /** The problems of [file] now that [baseline] did not have (compared by description, as edits move lines). */
  suspend fun analyzeChanges(project: Project, file: VirtualFile, baseline: Analysis): ChangeAnalysis {
    val remaining = baseline.warnings.map { it.severity to it.description }.toMutableList()
    return ChangeAnalysis(analyzeFile(project, file).warnings.filter { !remaining.remove(it.severity to it.description) })
  }

  private fun check(fileName: String, text: String): List<Warning> {
    if (fileName.substringAfterLast('.', "").lowercase() !in CODE_EXTENSIONS) return emptyList()
    val warnings = mutableListOf<Warning>()
    val open = ArrayDeque<Pair<Char, Int>>()
    var line = 1
    var i = 0
    while (i < text.length) {
      val c = text[i]
      when {
        c == '\n' -> line++
        text.startsWith("//", i) -> i = text.indexOf('\n', i).let { if (it < 0) text.length else it - 1 }
        text.startsWith("/*", i) -> {
          val end = text.indexOf("*/", i + 2)
          if (end < 0) warnings += Warning(Warning.Severity.ERROR, "comment is not closed", line)
          val stop = if (end < 0) text.length else end + 2
          line += text.substring(i, stop).count { it == '\n' }
          i = stop - 1
        }
        c == '"' || c == '\'' -> {
          val triple = text.startsWith("\"\"\"", i)
          // The index of the string's last quote, or -1 when it is not closed.
          val end = if (triple) {
            text.indexOf("\"\"\"", i + 3).let { if (it < 0) -1 else it + 2 }
          } else {
            var j = i + 1
            while (j < text.length && text[j] != c && text[j] != '\n') j += if (text[j] == '\\') 2 else 1
            if (j < text.length && text[j] == c) j else -1
          }
          if (end < 0) {
            warnings += Warning(Warning.Severity.ERROR, "string is not closed", line)
            if (triple) break
            i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
            continue
          }
          line += text.substring(i, end).count { it == '\n' }
          i = end
        }
        c in "([{" -> open.addLast(c to line)
        c in CLOSING -> if (open.lastOrNull()?.first == CLOSING[c]) open.removeLast()
          else warnings += Warning(Warning.Severity.ERROR, "'$c' has no matching '${CLOSING[c]}'", line)
      }
      i++
    }
    open.forEach { (bracket, at) -> warnings += Warning(Warning.Severity.ERROR, "'$bracket' is not closed", at) }
    return warnings
  }
}
