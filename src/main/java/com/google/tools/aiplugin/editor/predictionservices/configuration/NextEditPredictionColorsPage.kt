package com.google.tools.aiplugin.editor.predictionservices.configuration

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.colors.ColorSettingsPage

/** Unregisters the color page if the Next Edit Prediction feature is disabled. */
internal fun unregisterColorsPageIfDisabled() {
  if (StudioBotFlags.getInstance().isNextPredictionEnabled()) {
    return
  }
  val colorSettingsPageEp = ColorSettingsPage.EP_NAME.point
  if (colorSettingsPageEp.extensionList.any { it is NextEditPredictionColorsPage }) {
    // Unregistration is postponed to a later UI-thread event.
    ApplicationManager.getApplication().invokeLater {
      // Checked again because the page may already have been removed before this deferred block
      // runs.
      if (colorSettingsPageEp.extensionList.any { it is NextEditPredictionColorsPage }) {
        colorSettingsPageEp.unregisterExtension(NextEditPredictionColorsPage::class.java)
      }
    }
  }
}

/** The colour settings page of Next Edit Prediction, registered in plugin.xml. */
class NextEditPredictionColorsPage : ColorSettingsPage
