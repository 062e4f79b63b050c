package com.google.tools.aiplugin.editor.predictionservices.controls

import com.google.tools.aiplugin.editor.prediction.EditScript
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.filter
import com.google.tools.aiplugin.editor.prediction.grouping.toAnchoredChanges
import com.google.tools.aiplugin.editor.prediction.grouping.toGroupedChanges
import com.google.tools.aiplugin.editor.predictionservices.controls.diffs.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.predictionservices.controls.rules.CreateControlRule
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.SimpleListCellRenderer

@Service(Service.Level.PROJECT)
class ControlCreator(private val project: Project) {
  companion object {
    fun getInstance(project: Project): ControlCreator = project.service()
  }

  enum class AggregationPolicy {
    NO_AGGREGATION,
    FIRST_CONTROL_SEPARATE,
    MAXIMAL_AGGREGATION;

    private val presentableName: String
      // Lowercases the name, replaces underscores with spaces and capitalizes the first letter,
      // e.g. NO_AGGREGATION becomes `No aggregation`.
      get() =
        name
          .lowercase()
          .replace('_', ' ')
          .replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

    companion object {
      /**
       * Shows each policy by its presentable name, e.g. FIRST_CONTROL_SEPARATE as `First control
       * separate`.
       */
      val LIST_CELL_RENDERER: SimpleListCellRenderer<AggregationPolicy> =
        SimpleListCellRenderer.create("") { aggregationPolicy -> aggregationPolicy.presentableName }
    }
  }

  /**
   * Parses the edit script to create suggestions and their corresponding editor controls.
   *
   * It first filters the edits from the script, groups them, and then anchors the groups to the
   * document. Each anchored group is then used to create one or more editor controls according to
   * the given [aggregationPolicy].
   */
  fun createControlsFromEditScript(
    editScript: EditScript,
    editor: Editor,
    aggregationPolicy: AggregationPolicy,
  ): List<ControlWithChunks> {
    val editorSuggestionControlFactory = EditorSuggestionControlFactory.getInstance(project)
    // The PSI lookup needs read access, so it runs inside a read action.
    val psiFile = runReadAction { PsiDocumentManager.getInstance(project).getPsiFile(editor.document) }
    val groupedRanges = editScript.filter().toGroupedChanges(psiFile)

    // Controls are built from these document-anchored groups.
    val groupedChanges = groupedRanges.toAnchoredChanges(editor.document)

    // One group may yield several controls; the result keeps the groups' order.
    return groupedChanges.flatMap {
      createForGroupedChange(it, editor, editorSuggestionControlFactory, aggregationPolicy)
    }
  }

  /**
   * Rules are tried in priority order; the lazy sequence stops at the first rule that yields
   * controls, so lower-priority rules never run after a match.
   */
  private fun createForGroupedChange(
    groupedChange: AnchoredGroupedChange,
    editor: Editor,
    editorSuggestionControlFactory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy,
  ): List<ControlWithChunks> =
    CreateControlRule.PRIORITIZED_RULE_LIST.asSequence()
      .map { rule ->
        rule.create(groupedChange, editor, project, editorSuggestionControlFactory, aggregationPolicy)
      }
      .firstOrNull { it.isNotEmpty() }
      ?: groupedChange.anchoredDiffChunks.map {
        // Fallback when no rule matches: each diff chunk becomes its own block replacement
        // control, carrying just that chunk.
        ControlWithChunks(editorSuggestionControlFactory.createBlockReplacement(it, editor), listOf(it))
      }
}
