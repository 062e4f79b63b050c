package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredDiffChunk
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.google.tools.aiplugin.editor.predictionservices.controls.diffs.EditorSuggestionControlFactory
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange

/** One way to show a group of changes as editor controls. */
interface CreateControlRule {
  /** The controls for [groupedChange], or none when this rule does not apply to it. */
  fun create(
    groupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    factory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy,
  ): List<ControlWithChunks>

  companion object {
    /** The rules, most wanted first; the first that applies wins. */
    val PRIORITIZED_RULE_LIST: List<CreateControlRule> = listOf(AggregateChunksRule)
  }
}

/**
 * Shows several chunks of a group in one control, as [AggregationPolicy] asks: all of them, or all
 * but the first, which keeps its own control. The joined control replaces the text from the first
 * chunk's start to the last one's end.
 */
object AggregateChunksRule : CreateControlRule {
  override fun create(
    groupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    factory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy,
  ): List<ControlWithChunks> {
    val chunks = groupedChange.anchoredDiffChunks
    val parts = when (aggregationPolicy) {
      AggregationPolicy.NO_AGGREGATION -> return emptyList()
      AggregationPolicy.FIRST_CONTROL_SEPARATE -> listOf(chunks.take(1), chunks.drop(1))
      AggregationPolicy.MAXIMAL_AGGREGATION -> listOf(chunks)
    }.filter { it.isNotEmpty() }
    // Nothing is joined, so the one-control-per-chunk default does as well.
    if (parts.size == chunks.size) return emptyList()
    return parts.map { part -> ControlWithChunks(factory.createBlockReplacement(join(part, editor), editor), part) }
  }

  /** One chunk for [chunks], with the document's text between them kept. */
  private fun join(chunks: List<AnchoredDiffChunk>, editor: Editor): AnchoredDiffChunk {
    val text = editor.document.text
    val newText = StringBuilder()
    chunks.forEachIndexed { i, chunk ->
      if (i > 0) newText.append(text, chunks[i - 1].range.endOffset, chunk.range.startOffset)
      newText.append(chunk.newText)
    }
    return AnchoredDiffChunk(TextRange(chunks.first().range.startOffset, chunks.last().range.endOffset), newText.toString())
  }
}
