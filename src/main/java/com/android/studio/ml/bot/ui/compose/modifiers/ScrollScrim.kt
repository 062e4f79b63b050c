/*
 * Fades the top and bottom edges of scrolling content with a gradient wherever more content lies
 * past that edge. Both public overloads read the scroll position, its maximum and the two
 * can-scroll flags, from either a ScrollState or a ScrollbarAdapter, and pass them to one shared
 * implementation. That implementation draws the content first, then paints a forward and a
 * backward scrim over it.
 */
package com.android.studio.ml.bot.ui.compose.modifiers

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.v2.maxScrollOffset
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Applies a vertical scrim to the edges of a scroll-able composable. */
fun Modifier.verticalScrollScrim(
  scrollState: ScrollState,
  scrimColor: Color,
  scrimHeight: Dp = 20.dp,
  reverseLayout: Boolean = false,
): Modifier {
  // These values are read once, when the modifier is built. The drawing then uses that snapshot,
  // not a live scroll position.
  return verticalScrollScrimImpl(
    scrollState.canScrollForward,
    scrollState.canScrollBackward,
    scrollState.value.toFloat(),
    scrollState.maxValue.toFloat(),
    scrimColor,
    scrimHeight,
    reverseLayout,
  )
}

/** Applies a vertical scrim to the edges of a scroll-able composable. */
fun Modifier.verticalScrollScrim(
  scrollbarAdapter: ScrollbarAdapter,
  scrimColor: Color,
  scrimHeight: Dp = 20.dp,
  reverseLayout: Boolean = false,
): Modifier {
  // The two can-scroll flags come from the private extensions at the bottom of this file.
  return verticalScrollScrimImpl(
    scrollbarAdapter.getCanScrollForward(),
    scrollbarAdapter.getCanScrollBackward(),
    scrollbarAdapter.scrollOffset.toFloat(),
    scrollbarAdapter.maxScrollOffset.toFloat(),
    scrimColor,
    scrimHeight,
    reverseLayout,
  )
}

private fun Modifier.verticalScrollScrimImpl(
  canScrollForward: Boolean,
  canScrollBackward: Boolean,
  scrollOffset: Float,
  maxScrollOffset: Float,
  scrimColor: Color,
  scrimHeight: Dp,
  reverseLayout: Boolean,
): Modifier {
  return drawWithContent {
    // Content is drawn first so that the scrims paint over it.
    drawContent()
    val scrimHeightPx = scrimHeight.toPx()

    if (canScrollForward) {
      drawForwardScrim(
        maxScrollOffset,
        scrollOffset,
        scrimHeightPx,
        scrimColor,
        reverseLayout,
      )
    }

    if (canScrollBackward) {
      drawBackwardScrim(scrollOffset, scrimHeightPx, scrimColor, reverseLayout)
    }
  }
}

private fun ContentDrawScope.drawForwardScrim(
  maxScrollOffset: Float,
  scrollOffset: Float,
  scrimHeightPx: Float,
  scrimColor: Color,
  reverseLayout: Boolean,
) {
  // The scrim height becomes min(remainingScroll, scrimHeightPx). For example, with a 20px scrim
  // and 5px of scroll left, the scrim is 5px tall, so it shrinks away as the end is reached.
  val remainingScroll = maxScrollOffset - scrollOffset
  val adjustedScrimHeight =
    if (remainingScroll > scrimHeightPx) {
      scrimHeightPx
    } else {
      (remainingScroll / scrimHeightPx) * scrimHeightPx
    }

  // When reverseLayout is true, the forward scrim sits at the top edge; otherwise it sits at the
  // bottom.
  val startY = if (reverseLayout) 0f else size.height - adjustedScrimHeight
  val endY = if (reverseLayout) adjustedScrimHeight else size.height

  // The colour is opaque at the outer edge and fades to transparent toward the content.
  val colors =
    if (reverseLayout) {
      listOf(scrimColor, scrimColor.copy(alpha = 0f))
    } else {
      listOf(scrimColor.copy(alpha = 0f), scrimColor)
    }

  // The gradient spans exactly the drawn rectangle, so the full fade shows however short the scrim
  // becomes.
  val scrimBrush = Brush.verticalGradient(colors, startY = startY, endY = endY)

  drawRect(
    brush = scrimBrush,
    topLeft = Offset(0f, startY),
    size = Size(size.width, adjustedScrimHeight),
  )
}

private fun ContentDrawScope.drawBackwardScrim(
  scrollOffset: Float,
  scrimHeightPx: Float,
  scrimColor: Color,
  reverseLayout: Boolean,
) {
  // The same clamp as the forward scrim, using the distance already scrolled: a 20px scrim at
  // offset 8 is 8px tall.
  val adjustedScrimHeight =
    if (scrollOffset > scrimHeightPx) {
      scrimHeightPx
    } else {
      (scrollOffset / scrimHeightPx) * scrimHeightPx
    }

  val startY = if (reverseLayout) size.height - adjustedScrimHeight else 0f
  val endY = if (reverseLayout) size.height else adjustedScrimHeight

  val colors =
    if (reverseLayout) {
      listOf(scrimColor.copy(alpha = 0f), scrimColor)
    } else {
      listOf(scrimColor, scrimColor.copy(alpha = 0f))
    }

  val scrimBrush = Brush.verticalGradient(colors, startY = startY, endY = endY)

  drawRect(
    brush = scrimBrush,
    topLeft = Offset(0f, startY),
    size = Size(size.width, adjustedScrimHeight),
  )
}

/**
 * Forward scrolling is possible while the offset is below its maximum.
 */
private fun ScrollbarAdapter.getCanScrollForward() = scrollOffset < maxScrollOffset

/**
 * Backward scrolling is possible once the offset is above zero.
 */
private fun ScrollbarAdapter.getCanScrollBackward() = scrollOffset > 0.0
