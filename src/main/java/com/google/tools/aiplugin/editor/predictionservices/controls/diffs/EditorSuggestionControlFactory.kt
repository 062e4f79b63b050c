package com.google.tools.aiplugin.editor.predictionservices.controls.diffs

import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredDiffChunk
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** A suggested change shown in [editor]: [chunk]'s range replaced by its new text. */
class EditorSuggestionControl(val editor: Editor, val chunk: AnchoredDiffChunk)

/** Makes the editor controls of suggested changes. */
@Service(Service.Level.PROJECT)
class EditorSuggestionControlFactory {
  /** A control that replaces the block of text of [chunk]. */
  fun createBlockReplacement(chunk: AnchoredDiffChunk, editor: Editor): EditorSuggestionControl =
    EditorSuggestionControl(editor, chunk)

  companion object {
    fun getInstance(project: Project): EditorSuggestionControlFactory = project.service()
  }
}
