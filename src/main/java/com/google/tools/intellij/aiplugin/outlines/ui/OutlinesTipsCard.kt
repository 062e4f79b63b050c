/*
 * Renders a TipsCardInformation's markdown inside Jewel inline banners at three levels:
 * information, warning and error. Each card puts the markdown in a start-aligned column with 8 dp
 * spacing and sends link clicks to the card's own onUrlClick. Only the information card has a
 * dismiss icon, and only the error card has a retry link.
 */
package com.google.tools.intellij.aiplugin.outlines.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TipsCardInformation
import com.google.tools.intellij.aiplugin.SmlIjBundle
import icons.SmlIconsCompose
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.InlineErrorBanner
import org.jetbrains.jewel.ui.component.InlineInformationBanner
import org.jetbrains.jewel.ui.component.InlineWarningBanner

/**
 * The card does not hide itself: onDismiss runs when the dismiss icon is clicked, and the banner
 * stays on screen until the caller stops composing it.
 */
@Composable
fun OutlinesInformationTipsCard(
  tipsCardInformation: TipsCardInformation,
  onDismiss: () -> Unit,
) {
  InlineInformationBanner(
    icon = null,
    content =
      {
        Column(
          verticalArrangement = Arrangement.spacedBy(8.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          Markdown(
            markdown = tipsCardInformation.markdown,
            onUrlClick = tipsCardInformation.onUrlClick,
          )
        }
      },
    iconActions =
      {
        iconAction(
          icon = SmlIconsCompose.dismiss,
          contentDescription = SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
          onClick = onDismiss,
        )
      },
  )
}

/**
 * Takes no callbacks, so this card has no dismiss or retry action and can only show its markdown.
 */
@Composable
fun OutlinesWarningTipsCard(tipsCardInformation: TipsCardInformation) {
  InlineWarningBanner(icon = null) {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Markdown(
        markdown = tipsCardInformation.markdown,
        onUrlClick = tipsCardInformation.onUrlClick,
      )
    }
  }
}

/**
 * onRetry is attached as a text link whose label comes from SmlIjBundle, while the error text
 * itself comes from the markdown.
 */
@Composable
fun OutlinesErrorTipsCard(tipsCardInformation: TipsCardInformation, onRetry: () -> Unit) {
  InlineErrorBanner(
    icon = null,
    linkActions = {
      action(
        SmlIjBundle.message("aiplugin.outlines.error.retry.message"),
        onClick = onRetry,
      )
    },
    content = {
      Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // Links in the error text go to onUrlClick, which is separate from the retry action.
        Markdown(
          markdown = tipsCardInformation.markdown,
          onUrlClick = tipsCardInformation.onUrlClick,
        )
      }
    },
  )
}
