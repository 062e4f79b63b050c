/*
 * Tests two timeline composables, each driven by state that the test changes or captures.
 * MessageImageAttachments shows each image by the LoadablePainter in its flow and puts a different
 * tag on the loading, failed and loaded views for each index. Setting a flow's value after
 * composition checks that the view follows the new state. ReferenceChipsOverlay gets the
 * TextLayoutResult of a BasicText through a state variable and places a chip over each inline
 * reference whose range fits the text. Its two callbacks tell a click on the chip from a click on
 * its remove button.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class TimelinePiecesTest {
  @get:Rule val rule = createComposeRule()

  @Test
  fun imageAttachmentShowsItsLoadingState() {
    // Attachment tags for message 0; imageWithIndex(i) gives the tags of the i-th image.
    val tags = LayoutTags.Timeline.Content.History.Message(0).attachments
    val first = MutableStateFlow<LoadablePainter>(LoadablePainter.Loading)
    val second = MutableStateFlow<LoadablePainter>(LoadablePainter.Failed)
    // The first image starts in Loading and the second in Failed, so both placeholder kinds appear
    // in one composition.
    rule.setContent { MessageImageAttachments(listOf(ImageAttachment(first), ImageAttachment(second)), tags) }
    rule.onNodeWithTag(tags.imageWithIndex(0).loadingIndicator).assertExists()
    rule.onNodeWithTag(tags.imageWithIndex(1).errorPlaceholder).assertExists()
    // Publishing an 8x8 bitmap into the first flow replaces its loading indicator with the loaded
    // image.
    first.value = LoadablePainter.Loaded(BitmapPainter(ImageBitmap(8, 8)))
    rule.onNodeWithTag(tags.imageWithIndex(0).loadedImage).assertExists()
    rule.onNodeWithTag(tags.imageWithIndex(0).loadingIndicator).assertDoesNotExist()
  }

  @Test
  fun referenceChipsCoverTheirTextAndTellClickFromRemove() {
    val item = QueryBoxState.ReferencedItem("Foo.kt", "src/main/Foo.kt")
    // In "see @src/main/Foo.kt now", "see " takes indices 0–3, '@' is 4 and the 15-character path
    // runs through 19, so the range 4 to 20 (end exclusive) covers exactly "@src/main/Foo.kt".
    val foo = QueryBoxState.InlineReference(TextRange(4, 20), item)
    // Past the end of the text: no chip.
    val stale = QueryBoxState.InlineReference(TextRange(22, 40), item)
    val clicked = mutableListOf<QueryBoxState.InlineReference>()
    val removed = mutableListOf<QueryBoxState.InlineReference>()
    rule.setContent {
      // The layout starts as null and is filled in by onTextLayout, so the overlay composes first
      // without a layout and again once the text has been measured.
      var layout: TextLayoutResult? by remember { mutableStateOf(null) }
      Box {
        BasicText("see @src/main/Foo.kt now", onTextLayout = { layout = it })
        // The removal callback comes before the click callback; the asserts below depend on that
        // order.
        ReferenceChipsOverlay(layout, listOf(foo, stale), rememberScrollState(), { removed += it }, { clicked += it })
      }
    }
    // The whole text is 24 characters long, so only foo gets a chip.
    rule.onAllNodesWithTag("chat.timeline.content.inlineRefChips.chip").assertCountEquals(1)
    // The remove button is inside the chip's merged semantics, so it is only found in the unmerged
    // tree.
    rule.onNodeWithTag("chat.timeline.content.inlineRefChips.removeButton", useUnmergedTree = true).performClick()
    assertEquals(listOf(foo), removed)
    // A click on the remove button does not also count as a click on the chip.
    assertEquals(emptyList<Any>(), clicked)
    rule.onNodeWithTag("chat.timeline.content.inlineRefChips.chip").performClick()
    assertEquals(listOf(foo), clicked)
    // A click on the chip body does not remove it; the removed list still holds only the earlier
    // entry.
    assertEquals(1, removed.size)
  }
}
