package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.ui.compose.KeyedIcon

/** The state of the chat's query box. */
class QueryBoxState {
  /** The query text at [range] stands for [referencedItem] (a file, a symbol) and shows as a chip. */
  data class InlineReference(val range: TextRange, val referencedItem: ReferencedItem)

  /** What a reference points at: a short name for the chip, a detailed one for its tooltip. */
  data class ReferencedItem(val shortName: String, val detailedName: String, val icon: KeyedIcon? = null)
}
