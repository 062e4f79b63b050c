package com.android.studio.ml.bot.ui.compose.onboarding.gemini

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * The navigation buttons of an onboarding page: Cancel and Back only when they have a click handler,
 * then Next, which stays in place but is disabled without one.
 */
@Composable
fun OnboardingButtonsRow(
  onNextClick: (() -> Unit)?,
  onBackClick: (() -> Unit)?,
  onCancelClick: (() -> Unit)?,
  modifier: Modifier = Modifier,
  nextButtonText: String,
) {
  Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    onCancelClick?.let { OutlinedButton(onClick = it) { Text(SmlBundle.message("sml.studiobot.onboarding.cancel.text")) } }
    onBackClick?.let { OutlinedButton(onClick = it) { Text(SmlBundle.message("sml.studiobot.onboarding.back.text")) } }
    DefaultButton(onClick = { onNextClick?.invoke() }, enabled = onNextClick != null) {
      Text(nextButtonText)
    }
  }
}
