/*
 * Checks that verticalScrollScrim draws its color at an edge of a scrolling box only where content
 * lies beyond that edge. show sets up white content three times the height of its box and returns
 * a function that scrolls to a fraction of the range, waits for idle and tells whether the top and
 * bottom rows are red.
 */
package com.android.studio.ml.bot.ui.compose.modifiers

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class ScrollScrimTest {
  @get:Rule val rule = createComposeRule()

  /** Shows 300dp of white content in a 100dp viewport; the result tells, for a scrolled fraction, whether the top and bottom rows are red. */
  private fun show(reverse: Boolean = false): (Float) -> Pair<Boolean, Boolean> {
    val state = ScrollState(0)
    rule.setContent {
      Box(Modifier.size(100.dp).testTag("box").verticalScrollScrim(state, Color.Red, reverseLayout = reverse)) {
        Spacer(Modifier.verticalScroll(state).background(Color.White).size(100.dp, 300.dp))
      }
    }
    // The fraction scales maxValue, 200dp of overflow in pixels, so 0.5 scrolls to about 100dp.
    return { scroll ->
      runBlocking { state.scrollTo((state.maxValue * scroll).toInt()) }
      rule.waitForIdle()
      val pixels = rule.onNodeWithTag("box").captureToImage().toPixelMap()
      // Samples the middle column; strong red with weak green tells the scrim from the white
      // content.
      fun red(y: Int) = pixels[50, y].let { it.red > 0.9f && it.green < 0.5f }
      // Rows 1 and height minus 2 sit just inside the top and bottom edges.
      red(1) to red(pixels.height - 2)
    }
  }

  @Test
  fun fadeShowsAtEachEdgeThatCanScroll() {
    val redAt = show()
    // At 0 only the bottom can still scroll, at 0.5 both edges can, and at 1 only the top.
    assertEquals(false to true, redAt(0f))
    assertEquals(true to true, redAt(0.5f))
    assertEquals(true to false, redAt(1f))
  }

  @Test
  fun reversedLayoutSwapsTheEdges() {
    // With reverseLayout, scroll 0 shows the scrim at the top instead of the bottom.
    assertEquals(true to false, show(reverse = true)(0f))
  }
}
