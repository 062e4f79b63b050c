package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The edit of a sent question: it ends on Cancel, or on Update, which hands the new text to [onEdited]. */
class MessageEditingState(private val onEdited: (String) -> Unit) {
  /** True until the edit is cancelled or done. */
  var isEditing by mutableStateOf(true)
    private set

  /** Ends the edit and keeps the sent text. */
  fun onCancel() {
    isEditing = false
  }

  /** Ends the edit with [text] as the new question. */
  fun onDone(text: String) {
    isEditing = false
    onEdited(text)
  }
}
