/*
 * Draws a loading placeholder of two rounded bars sized to the theme's text: a full-width bar and,
 * one line below, a bar 40% as wide. Both are filled by a diagonal gradient whose start offset
 * keeps sweeping across them. On first composition the bars grow from zero width, the second
 * starting later and finishing sooner. The brush is rebuilt on every offset change or theme
 * switch, and bar heights follow the text style's font size and line height at the current
 * density.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.LayoutTags
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.graphics.cssLinearGradient

private val darkThinkingColors = listOf(
  Color(0xFF35538F),
  Color(0xFF583D7A),
  Color(0xFF2E436E),
  Color(0xFF35538F),
)

private val lightThinkingColors = listOf(
  Color(0xFFA0BDF8),
  Color(0xFFBFA1F8),
  Color(0xFF88ADF7),
  Color(0xFFA0BDF8),
)

/**
 * A shimmer effect when the content inside is loading state
 *
 * @property tag Identify tag
 */
@Composable
fun ShimmerTextPlaceholder(
  tag: LayoutTags.Timeline.Content.History.Message,
  modifier: Modifier = Modifier,
) {

  // Animation for the gradient x offset
  val infiniteTransition = rememberInfiniteTransition(
    label = "Message${tag.index}_shimmer_placeholder",
  )
  // Goes from -1 to 1 over 2000 ms, then starts again at -1, since the default repeat mode
  // restarts.
  val xOffset by infiniteTransition.animateFloat(
    initialValue = -1f,
    targetValue = 1f,
    animationSpec = infiniteRepeatable(
      animation = tween(2000, easing = EaseInOut),
    ),
    label = "Message${tag.index}_shimmer_placeholder_offset",
  )


  // Starts at 0 and is set to 1 once by the effect below, so both row widths animate from 0 to 1 a
  // single time.
  var xScale by remember { mutableFloatStateOf(0f) }
  val xScaleFirstRow by animateFloatAsState(
    targetValue = xScale,
    animationSpec = tween(600),
  )
  // This is a 200 ms tween after a 300 ms delay, so the second row grows between 300 and 500 ms,
  // ending before the first row's 600 ms.
  val xScaleSecondRow by animateFloatAsState(
    targetValue = xScale,
    animationSpec = tween(200, 300)
  )
  LaunchedEffect(Unit) {
    xScale = 1f
  }

// Brush that applies the animated gradient offset
  val isDark = JewelTheme.isDark
  // Keyed on xOffset, so a new brush is built on each frame of the sweep.
  val brush = remember(isDark, xOffset) {
    val colors = if (isDark) darkThinkingColors else lightThinkingColors
    val colorStops = listOf(
      0.0f,
      0.33f,
      0.67f,
      1.0f,
    )
    Brush.cssLinearGradient(
      degrees = 35.0,
      colors = colors,
      colorStops = colorStops,
      spreadMethod = 2f,
      startOffset = Offset(xOffset, 0f)
    )
  }

  val textStyle = JewelTheme.defaultTextStyle
  val density = LocalDensity.current
  val rowHeight by remember(textStyle, density) {
    mutableStateOf(with(density) { textStyle.fontSize.toDp() })
  }
  // For example, fontSize 13sp and lineHeight 16sp at font scale 1 give rows of 13dp, a gap of 3dp
  // and a canvas 29dp tall.
  val gapHeight by remember(textStyle, density) {
    mutableStateOf(with(density) { textStyle.lineHeight.toDp() } - rowHeight)
  }

  // Loading progress
  Canvas(
    modifier = modifier
      .height(rowHeight * 2 + gapHeight)
      .testTag(tag.shimmerPlaceholder)
  ) {
    // Each bar is 4dp shorter than its row and starts 2dp lower, which centres it in the row.
    val height = (rowHeight - 4.dp).toPx()
    val cornerSize = 4.dp.toPx()
    val cornerRadius = CornerRadius(cornerSize, cornerSize)
    drawRoundRect(
      brush = brush,
      topLeft = Offset(0f, 2.dp.toPx()),
      size = Size(size.width * xScaleFirstRow, height),
      cornerRadius = cornerRadius
    )
    // The second bar starts 2dp below the top of the second row, after the gap.
    drawRoundRect(
      brush = brush,
      topLeft = Offset(0f, (rowHeight + gapHeight + 2.dp).toPx()),
      size = Size(size.width * 0.4f * xScaleSecondRow, height),
      cornerRadius = cornerRadius
    )
  }
}
