/*
 * Renders the information, warning and error outline tips cards together. It checks that the
 * information card's Dismiss control and the error card's Retry button each run their callback
 * exactly once per click.
 */
package com.google.tools.intellij.aiplugin.outlines.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.android.studio.ml.TipsCardInformation
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class OutlinesTipsCardTest {
  @get:Rule val rule = createComposeRule()

  @Test
  fun dismissAndRetryRunFromTheirControls() {
    var dismissed = 0
    var retried = 0
    val information = TipsCardInformation("Outlines are ready", {})
    rule.setContent {
      Column {
        OutlinesInformationTipsCard(information) { dismissed++ }
        OutlinesWarningTipsCard(information)
        OutlinesErrorTipsCard(information) { retried++ }
      }
    }
    rule.onNodeWithContentDescription("Dismiss").performClick()
    rule.onNodeWithText("Retry").performClick()
    // Comparing the counters as one pair checks both clicks in a single assertion; the warning
    // card is given no callback.
    assertEquals(1 to 1, dismissed to retried)
  }
}
