package com.google.tools.aiplugin.editor.prediction

import com.intellij.openapi.util.TextRange

/**
 * The edits that next-edit prediction proposes for [text], the document's text it predicted from.
 * The edits' ranges are in order and do not overlap.
 */
class EditScript(val text: String, val edits: List<Edit>) {
  /** Replaces [range] of the script's text with [newText]. */
  data class Edit(val range: TextRange, val newText: String)
}
