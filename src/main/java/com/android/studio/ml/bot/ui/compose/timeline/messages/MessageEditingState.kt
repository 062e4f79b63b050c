package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The edit of a sent question: it ends on Cancel, or on Update, which hands the new text to [onEdited]. */
class MessageEditingState(private val onEdited: (String) -> Unit) {
  var isEditing by mutableStateOf(true)
    private set

  fun onCancel() {
    isEditing = false
  }

  fun onDone(text: String) {
    isEditing = false
    onEdited(text)
  }
}
