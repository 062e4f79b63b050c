/*
 * Tests in-place editing of a user question with EditableMessageBody. show builds a prompt with
 * one user message of one text chunk and composes the editor for it. Every test shares one
 * MessageEditingState, whose callback adds submitted text to the submitted list and whose
 * isEditing flag tells whether the edit is still open. The keys checked are Enter, which submits
 * only changed text, Shift+Enter, which inserts a line break in place of the selection, and
 * Escape, which ends the edit without submitting.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.tools.idea.studiobot.prompts.Prompt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class EditableMessageBodyTest {
  @get:Rule val rule = createComposeRule()

  /**
   * Tags for the message at index 3; editInput and editUpdateButton come from it.
   */
  private val tag = LayoutTags.Timeline.Content.History.Message(3)
  private val submitted = mutableListOf<String>()
  /**
   * Each submission adds the edited text to submitted, which the tests then compare.
   */
  private val editing = MessageEditingState { submitted += it }

  private fun show(text: String) {
    // One user message holding one text chunk with an empty list as its second argument; the
    // editor starts from this text.
    val question = ComposeMessage.UserQuestion(Prompt(listOf(Prompt.UserMessage(listOf(Prompt.TextChunk(text, emptyList()))))))
    rule.setContent { EditableMessageBody(question, tag, editing) }
  }

  @Test
  fun editedTextIsSubmittedWithEnter() {
    show("abcd")
    val input = rule.onNodeWithTag(tag.editInput)
    input.assertTextEquals("abcd")
    // Unchanged text: Update is disabled and Enter submits nothing.
    rule.onNodeWithTag(tag.editUpdateButton).assertIsNotEnabled()
    input.performKeyInput { pressKey(Key.Enter) }
    assertTrue(submitted.isEmpty())

    input.performTextInput("e")
    rule.onNodeWithTag(tag.editUpdateButton).assertIsEnabled()
    // Shift+Enter at the end of "abcde" adds a line break and does not submit.
    input.performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Enter) } }
    // Typing "f" gives "abcde\nf", the text the next Enter submits.
    input.performTextInput("f")
    input.performKeyInput { pressKey(Key.Enter) }
    // Only the final plain Enter submitted anything, and submitting closes the edit.
    assertEquals(listOf("abcde\nf"), submitted)
    assertFalse(editing.isEditing)
  }

  @Test
  fun shiftEnterReplacesTheSelectionWithALineBreak() {
    show("abcd")
    val input = rule.onNodeWithTag(tag.editInput)
    // Selects indices 1 to 3, the "bc" of "abcd".
    input.performTextInputSelection(TextRange(1, 3))
    input.performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Enter) } }
    // The selected "bc" was replaced by one line break.
    input.assertTextEquals("a\nd")
    // The Update button submits the edited text just as Enter does.
    rule.onNodeWithTag(tag.editUpdateButton).performClick()
    assertEquals(listOf("a\nd"), submitted)
  }

  @Test
  fun escapeEndsTheEditWithoutSubmitting() {
    show("abcd")
    rule.onNodeWithTag(tag.editInput).performTextInput("x")
    // The edited text "abcdx" is discarded rather than submitted.
    rule.onNodeWithTag(tag.editInput).performKeyInput { pressKey(Key.Escape) }
    assertFalse(editing.isEditing)
    assertTrue(submitted.isEmpty())
  }
}
