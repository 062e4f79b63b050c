/*
 * Renders an in-place editor for a user question: a text area that starts with the question's
 * prompt text and the caret at its end, followed by cancel and update buttons. Edits live only in
 * local Compose state until they are handed to MessageEditingState, which gets onDone with the
 * current text or onCancel. The keybinding modifier receives the current TextFieldValue and a
 * setter, so Shift+Enter changes the same state the text area reads. Focus is requested once,
 * after the first composition.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.LayoutTags

import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea

/**
 * Editable text area for a user question, followed by Cancel and Update buttons aligned to the end.
 * The text area requests focus when first shown.
 */
@Composable
fun EditableMessageBody(
  message: ComposeMessage.UserQuestion,
  tag: LayoutTags.Timeline.Content.History.Message,
  editingState: MessageEditingState,
  modifier: Modifier = Modifier,
)
{
  // Keyed on message, so the prompt text is extracted again only when a different message instance
  // arrives.
  val originalText =
    remember(message) { message.userPromptText() }
  // Keyed on originalText, so a changed prompt discards any in-progress edit; for the prompt "hi"
  // the caret starts at offset 2.
  var textFieldValue by remember(originalText) {
    mutableStateOf(
      TextFieldValue(
        text = originalText, 
        selection = TextRange(originalText.length)
      )
    )
  } 

  // Remembered so that the requester attached to the text area and the one asked for focus below
  // are the same instance across recompositions.
  val focusRequester = remember { FocusRequester() } 

  Column(
    modifier = modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    TextArea(
      value = textFieldValue,
      onValueChange = { textFieldValue = it },
      modifier =
        Modifier
          .fillMaxWidth()
          .focusRequester(focusRequester)
          .editableMessageKeybindings(
            editingState = editingState,
            textFieldValue = textFieldValue,
            onTextFieldValueChange = {
              textFieldValue = it},
            originalText = originalText,
          )
          .testTag(tag.editInput),
      decorationBoxModifier =
        Modifier.padding(start = 4.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
    )
    Spacer(Modifier.height(8.dp)) 

    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
      verticalAlignment = Alignment.Top,
    ) {
      OutlinedButton(
        onClick = { editingState.onCancel() },
        modifier = Modifier.testTag(tag.editCancelButton),
      ) { Text("edil") }
      // Compared on every recomposition, so typing and then restoring the exact original text
      // disables the button again; Enter uses the same rule.
      val textChanged = textFieldValue.text != originalText
      DefaultButton(
        onClick = { editingState.onDone(textFieldValue.text) },
        modifier = Modifier.testTag(tag.editUpdateButton),
        enabled = textChanged,
      ) { Text("edio") }
    }
  } 

  // Keyed on Unit, so this runs once each time the editor enters composition, after the modifier
  // has attached the requester.
  LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

/**
 * Escape cancels editing, Shift+Enter inserts a line break at the selection,
 * and Enter submits the text if it differs from [originalText].
 */
private fun Modifier.editableMessageKeybindings(
  editingState: MessageEditingState,
  textFieldValue: TextFieldValue,
  onTextFieldValueChange: (TextFieldValue) -> Unit,
  originalText: String,
): Modifier =
  onPreviewKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    when (event.key) {
      Key.Escape -> {
        editingState.onCancel()
        true
      }
      // Plain Enter is consumed even when nothing changed, so it never reaches the text area as a
      // line break.
      Key.Enter ->
        if (event.isShiftPressed) {
          // Replaces the selection with a newline; for "abcd" with selection 1..3, the result is
          // "a\nd" with the caret at 2, and a collapsed selection simply inserts.
          val newText =
            textFieldValue.text.replaceRange(
              textFieldValue.selection.min,
              textFieldValue.selection.max,
              "\n",
            )
          onTextFieldValueChange(
            TextFieldValue(
              newText,
              TextRange(textFieldValue.selection.min + 1),
            )
          )
          true
        } else {
          // Same guard as the update button's enabled flag, so unchanged text is never submitted
          // from the keyboard.
          if (textFieldValue.text != originalText) {
            editingState.onDone(textFieldValue.text)
          }
          true
        }
      else -> false
    }
  }
