package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi.Onboarding.Box
import com.android.studio.ml.bot.ui.compose.components.RoundedCornerBox

/** Box for onboarding layouts. */
@Composable
fun OnboardingBox(
  modifier: Modifier = Modifier,
  cornerSize: CornerSize = Box.cornerSize,
  content: @Composable () -> Unit,
) =
  RoundedCornerBox(
    modifier = modifier,
    foreground = Box.foreground,
    border = Box.border,
    borderWidth = Box.borderWidth,
    cornerSize = cornerSize,
    background = Box.background,
    padding = Box.padding,
    content = { content() },
  )
