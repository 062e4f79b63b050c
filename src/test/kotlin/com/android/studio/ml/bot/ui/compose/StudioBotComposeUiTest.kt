/*
 * Checks that StudioBotComposeUi theme values are read from a UIManager key, then from a fallback
 * key, and else from built-in defaults. The values are collected during composition, and every key
 * the test sets is cleared after each test so later tests start from the defaults.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.ui.graphics.Color
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi.Timeline
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import javax.swing.UIManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class StudioBotComposeUiTest {
  @get:Rule val rule = createComposeRule()

  @After
  fun clearTheme() {
    listOf("ColorPalette.Blue10", "ScrollButton.borderColor", "QueryBar.minTextAreaHeight", "QueryBar.CompletionPopup.width")
      .forEach { UIManager.put(it, null) }
  }

  @Test
  fun valuesComeFromTheKeyThenTheFallbackKeyThenTheDefault() {
    val read = mutableListOf<Any>()
    UIManager.put("QueryBar.minTextAreaHeight", 60)
    UIManager.put("QueryBar.CompletionPopup.width", 500)
    // ScrollButton.borderColor stays unset, so the scroll toolbar's border falls back to this
    // palette key and reads red.
    UIManager.put("ColorPalette.Blue10", java.awt.Color.RED)
    rule.setContent {
      read += Timeline.History.Message.BotResponse.Tool.diffPlus
      read += Timeline.FloatingScrollToolbar.border
      read += Timeline.QueryBox.minTextAreaHeight
      // No key is set for the maximum height, so it keeps its default of 200dp.
      read += Timeline.QueryBox.maxTextAreaHeight
      read += Timeline.QueryBox.completionPopupMaxWidth
    }
    rule.waitForIdle()
    // The light theme's defaults apply where no key is set.
    assertEquals(listOf(Color(0xFF208A3C), Color.Red, 60.dp, 200.dp, 500.dp), read)
  }
}
