package com.google.tools.aiplugin.editor.prediction.grouping

import com.google.tools.aiplugin.editor.prediction.EditScript
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** Edits of [text] that belong together and are suggested as one change. */
class GroupedChange(val text: String, val edits: List<EditScript.Edit>)

/** One edit of a group, anchored in the document: the [range] it replaces there, and its [newText]. */
data class AnchoredDiffChunk(val range: TextRange, val newText: String)

/** A group of edits anchored in the document. */
class AnchoredGroupedChange(val anchoredDiffChunks: List<AnchoredDiffChunk>)

/** Drops the edits that would leave their text as it is. */
fun EditScript.filter(): EditScript =
  EditScript(text, edits.filter { text.substring(it.range.startOffset, it.range.endOffset) != it.newText })

/**
 * Groups the edits in order: an edit joins the previous one's group when at most one line break
 * lies between them and, where the file's PSI is known, both lie in the same declaration.
 */
fun EditScript.toGroupedChanges(psiFile: PsiFile?): List<GroupedChange> {
  val groups = mutableListOf<MutableList<EditScript.Edit>>()
  for (edit in edits) {
    val previous = groups.lastOrNull()?.last()
    val together = previous != null &&
      text.substring(previous.range.endOffset, edit.range.startOffset).count { it == '\n' } <= 1 &&
      psiFile?.let { it.innermostAt(previous.range.startOffset) === it.innermostAt(edit.range.startOffset) } != false
    if (together) groups.last() += edit else groups += mutableListOf(edit)
  }
  return groups.map { GroupedChange(text, it) }
}

private fun PsiElement.innermostAt(offset: Int): PsiElement =
  children.firstOrNull { offset >= it.textRange.startOffset && offset < it.textRange.endOffset }?.innermostAt(offset) ?: this

/**
 * Places the groups in [document], whose text may have changed since the prediction: edits before
 * and after the changed part move with the text, edits in it are dropped, and so are groups left
 * with none.
 */
fun List<GroupedChange>.toAnchoredChanges(document: Document): List<AnchoredGroupedChange> {
  val before = firstOrNull()?.text ?: return emptyList()
  val now = document.text
  val prefix = before.commonPrefixWith(now).length
  val changedEnd = before.length - before.substring(prefix).commonSuffixWith(now.substring(prefix)).length
  val shift = now.length - before.length
  return mapNotNull { group ->
    group.edits.mapNotNull { edit ->
      when {
        edit.range.endOffset <= prefix -> AnchoredDiffChunk(edit.range, edit.newText)
        edit.range.startOffset >= changedEnd ->
          AnchoredDiffChunk(TextRange(edit.range.startOffset + shift, edit.range.endOffset + shift), edit.newText)
        else -> null
      }
    }.takeIf { it.isNotEmpty() }?.let(::AnchoredGroupedChange)
  }
}
