package com.google.tools.aiplugin.editor.predictionservices.controls

import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredDiffChunk
import com.google.tools.aiplugin.editor.predictionservices.controls.diffs.EditorSuggestionControl

/** An editor control and the chunks of the prediction that it shows. */
data class ControlWithChunks(val control: EditorSuggestionControl, val chunks: List<AnchoredDiffChunk>)
