/*
 * Draws the content inside a padding band and strokes a rounded border over that band, with a
 * linear gradient whose axis turns a full circle every 3000 ms. Two animations feed the drawing. A
 * transition on `visible` moves `alpha` between 0 and 1, and an infinite transition moves `angle`
 * from 0 to 360. Both are read only inside the draw lambda, which paints the content first and the
 * border on top.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import com.android.studio.ml.bot.ui.compose.shaders.EffectVisibility
import kotlin.math.cos
import kotlin.math.sin

/**
 * [content] inside a [contentPadding]-wide rounded border whose gradient of [colors] turns around it.
 * The border fades in or out over [transitionDuration] ms as [visible] changes.
 */
@Composable
fun AnimatedGradientBorderContainer(
  visible: MutableTransitionState<EffectVisibility>,
  cornerRadius: Dp,
  modifier: Modifier = Modifier,
  contentPadding: Dp,
  transitionDuration: Int,
  colors: Color,
  content: @Composable () -> Unit,
) {
  // The target is 1 only for Visible; when the caller changes the state's target, the tween fades
  // over transitionDuration ms.
  val alpha by rememberTransition(visible, "gradientBorder")
    .animateFloat({ tween(transitionDuration) }, "borderAlpha") { if (it == EffectVisibility.Visible) 1f else 0f }
  // Linear easing keeps the turn speed constant, and 0 and 360 degrees point the same way, so each
  // restart of the repeat shows no jump.
  val angle by rememberInfiniteTransition("gradientBorderTurn")
    .animateFloat(0f, 360f, infiniteRepeatable(tween(3000, easing = LinearEasing)), "angle")
  Box(
    modifier
      .drawWithContent {
        drawContent()
        // The stroke is exactly as wide as the padding, so it fills the band around the content.
        val width = contentPadding.toPx()
        val rad = Math.toRadians(angle.toDouble())
        // A vector of half the larger side along the angle; on a 200x100 area at 90 degrees, reach
        // is (0, 100).
        val reach = Offset(cos(rad).toFloat(), sin(rad).toFloat()) * (size.maxDimension / 2)
        // Full colour at both ends and a faded middle put a dim band across the centre as the axis
        // turns.
        val brush = Brush.linearGradient(listOf(colors, colors.copy(alpha = 0.15f), colors), center - reach, center + reach)
        // A stroke is centred on its path, so insetting by half the width and shrinking by the
        // whole width keeps it inside bounds: with 4px on 100x50 the rect starts at (2, 2), is
        // 96x46, and the stroke covers 0 to 4 and 96 to 100.
        drawRoundRect(
          brush,
          Offset(width / 2, width / 2),
          size.copy(size.width - width, size.height - width),
          CornerRadius(cornerRadius.toPx()),
          alpha = alpha,
          style = Stroke(width),
        )
      }
      .padding(contentPadding)
  ) {
    content()
  }
}
