/*
 * Checks that the next edit prediction colors page registered in plugin.xml stays while a flags
 * extension reports the feature on, and is removed once that extension is gone.
 */
package com.google.tools.aiplugin.editor.predictionservices.configuration

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.options.colors.ColorSettingsPage
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals

class NextEditPredictionColorsPageTest {
  private val point = ColorSettingsPage.EP_NAME.point

  private fun pages() = point.extensionList.count { it is NextEditPredictionColorsPage }

  @Test
  fun `removes the page registered in plugin xml only when next edit prediction is off`() {
    val enabled = object : StudioBotFlags {
      override fun isNextPredictionEnabled() = true
    }
    StudioBotFlags.EP_NAME.point.registerExtension(enabled)
    try {
      unregisterColorsPageIfDisabled()
      // Flushes the Swing event queue, so any removal the call queued has run before the count.
      SwingUtilities.invokeAndWait {}
      assertEquals(1, pages())
    } finally {
      // Unregistered in finally, so the next part and later tests see no extension reporting the
      // feature on.
      StudioBotFlags.EP_NAME.point.unregisterExtension(enabled::class.java)
    }

    SwingUtilities.invokeAndWait {
      unregisterColorsPageIfDisabled()
      // Removed on a later UI event, not at once.
      assertEquals(1, pages())
    }
    SwingUtilities.invokeAndWait {}
    assertEquals(0, pages())
  }
}
