/*
 * Checks shared Compose components: that the shimmer text placeholder is two text rows high, that
 * the rounded buttons are at least 32dp high, and that a disabled button ignores clicks.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertHeightIsAtLeast
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.LayoutTags
import org.jetbrains.jewel.ui.component.Text
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class ComponentsTest {
  @get:Rule val rule = createComposeRule()

  @Test
  fun shimmerPlaceholderIsTwoTextRowsHigh() {
    // Any message tag serves; the placeholder is found by the shimmerPlaceholder tag derived from
    // it.
    val tag = LayoutTags.Timeline.Content.History.Message(1)
    rule.setContent { ShimmerTextPlaceholder(tag, Modifier.width(200.dp)) }
    // 13sp rows with a 16sp line height: 13 + 3 + 13.
    rule.onNodeWithTag(tag.shimmerPlaceholder).assertHeightIsEqualTo(29.dp)
  }

  @Test
  fun roundedButtonsAreAtLeast32dpHighAndClick() {
    var clicks = 0
    rule.setContent {
      Column {
        RoundedDefaultButton(onClick = { clicks++ }) { Text("Go") }
        // The disabled button would add 10, so a final count of exactly 1 shows only the Go click
        // was counted.
        RoundedOutlinedButton(onClick = { clicks += 10 }, enabled = false) { Text("Off") }
      }
    }
    // performClick returns the node it clicked, so the height check applies to the same Go node.
    rule.onNodeWithText("Go").performClick().assertHeightIsAtLeast(32.dp)
    rule.onNodeWithText("Off").performClick()
    assertEquals(1, clicks)
  }
}
