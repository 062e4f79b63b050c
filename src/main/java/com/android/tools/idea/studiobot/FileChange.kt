package com.android.tools.idea.studiobot

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** A file that a tool call changed: where it is, the [diff] of the change, and whether the call created it. */
data class FileChange(val absolutePath: Path, val file: VirtualFile, val diff: DiffInfo, val isNewFile: Boolean)

/**
 * A change of a text: the unified [diffString] of its hunks (blank when nothing changed), the
 * number of [addedLines] and [removedLines], and the text [before] and [after] the change.
 */
data class DiffInfo(val diffString: String, val addedLines: Int, val removedLines: Int, val before: String, val after: String?)

/** Lines of context shown around each change in a hunk. */
private const val CONTEXT_LINES = 3

/** Above this many line pairs to compare, a changed middle part is shown as replaced whole. */
private const val MAX_COMPARISONS = 4_000_000L

/** Compares [before] and [after] line by line and gives the change as a unified diff. */
fun getDiffInfo(before: String, after: String): DiffInfo {
  if (before == after) return DiffInfo("", 0, 0, before, after)
  val old = before.split('\n')
  val new = after.split('\n')
  val edits = diffLines(old, new)
  val hunks = StringBuilder()
  // Hunks are runs of edits joined when fewer than 2 * CONTEXT_LINES unchanged lines lie between.
  var i = 0
  while (i < edits.size) {
    if (edits[i].kind == ' ') {
      i++
      continue
    }
    val start = maxOf(0, i - CONTEXT_LINES)
    var end = i
    var lastChange = i
    while (end < edits.size && end - lastChange <= 2 * CONTEXT_LINES) {
      if (edits[end].kind != ' ') lastChange = end
      end++
    }
    end = minOf(edits.size, lastChange + CONTEXT_LINES + 1)
    val hunk = edits.subList(start, end)
    val oldStart = edits.subList(0, start).count { it.kind != '+' }
    val newStart = edits.subList(0, start).count { it.kind != '-' }
    val oldCount = hunk.count { it.kind != '+' }
    val newCount = hunk.count { it.kind != '-' }
    hunks.append("@@ -${oldStart + 1},$oldCount +${newStart + 1},$newCount @@\n")
    hunk.forEach { hunks.append(it.kind).append(it.line).append('\n') }
    i = end
  }
  return DiffInfo(hunks.toString(), edits.count { it.kind == '+' }, edits.count { it.kind == '-' }, before, after)
}

/** Makes [document]'s text equal to [newText], replacing only the part between their common start and end. */
fun applyDiffToDocument(document: Document, newText: String) {
  val oldText = document.text
  if (oldText == newText) return
  val prefix = oldText.commonPrefixWith(newText).length
  val suffix = oldText.substring(prefix).commonSuffixWith(newText.substring(prefix)).length
  document.replaceString(prefix, oldText.length - suffix, newText.substring(prefix, newText.length - suffix))
}

private class Edit(val kind: Char, val line: String)

/** A shortest line edit script from [old] to [new]: ' ' kept, '-' removed, '+' added lines. */
private fun diffLines(old: List<String>, new: List<String>): List<Edit> {
  var prefix = 0
  while (prefix < old.size && prefix < new.size && old[prefix] == new[prefix]) prefix++
  var suffix = 0
  while (suffix < old.size - prefix && suffix < new.size - prefix && old[old.size - 1 - suffix] == new[new.size - 1 - suffix]) suffix++
  val a = old.subList(prefix, old.size - suffix)
  val b = new.subList(prefix, new.size - suffix)
  val middle = mutableListOf<Edit>()
  if (a.size.toLong() * b.size > MAX_COMPARISONS) {
    a.forEach { middle += Edit('-', it) }
    b.forEach { middle += Edit('+', it) }
  } else {
    // lcs[i][j]: length of the longest common subsequence of a[i..] and b[j..].
    val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
    for (i in a.indices.reversed()) for (j in b.indices.reversed()) {
      lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
    }
    var i = 0
    var j = 0
    while (i < a.size || j < b.size) {
      when {
        i < a.size && j < b.size && a[i] == b[j] -> middle += Edit(' ', a[i++]).also { j++ }
        i < a.size && (j == b.size || lcs[i + 1][j] >= lcs[i][j + 1]) -> middle += Edit('-', a[i++])
        else -> middle += Edit('+', b[j++])
      }
    }
  }
  return old.subList(0, prefix).map { Edit(' ', it) } + middle + old.subList(old.size - suffix, old.size).map { Edit(' ', it) }
}
