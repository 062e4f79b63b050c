// Stand-in for the Jewel UI library's containers and indicators (org.jetbrains.jewel): hover tooltips, a
// busy spinner and a vertically scrolling box with a scrollbar.
package org.jetbrains.jewel.ui.component

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.circularProgressStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle

/** Shows [tooltip] in a small bordered popup while the pointer rests on [content]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tooltip(tooltip: @Composable () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  val colors = JewelTheme.textAreaStyle.colors
  TooltipArea(
    tooltip = {
      Box(
        Modifier.background(colors.background, RoundedCornerShape(4.dp))
          .border(1.dp, colors.border, RoundedCornerShape(4.dp))
          .padding(horizontal = 8.dp, vertical = 6.dp)
      ) { tooltip() }
    },
    modifier = modifier,
    delayMillis = 500,
    content = content,
  )
}

/** A spinning arc that shows work in progress. */
@Composable
fun CircularProgressIndicator(modifier: Modifier = Modifier) {
  val color = JewelTheme.circularProgressStyle.color
  // This stub turns a 270-degree arc once a second at a fixed 16dp, while Jewel's spinner steps
  // through the frames of a segmented spinner image.
  val angle by rememberInfiniteTransition(label = "spinner")
    .animateFloat(0f, 360f, infiniteRepeatable(tween(1000, easing = LinearEasing)), label = "angle")
  Canvas(modifier.size(16.dp)) {
    val stroke = 2.dp.toPx()
    drawArc(color, angle, 270f, false, style = Stroke(stroke, cap = StrokeCap.Round))
  }
}

/** [content] scrolled by [scrollState], with a scrollbar at the right edge. */
@Composable
fun VerticallyScrollableContainer(modifier: Modifier = Modifier, scrollState: ScrollState, content: @Composable () -> Unit) {
  Box(modifier) {
    Box(Modifier.verticalScroll(scrollState)) { content() }
    VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
  }
}
