package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.circularProgressStyle

/**
 * Draws an animated circular indicator for a choice item.
 * An outlined circle becomes filled, and a tick mark is drawn within.
 *
 * @param selected Whether the choice is currently selected.
 */
@Composable
private fun ChoiceCircle(selected: Boolean) {
    val color = JewelTheme.circularProgressStyle.color
    // Animate progress from 0.0f (unselected) to 1.0f (selected)
    val transition = updateTransition(selected, label = "ChoiceCircleTransition")
    val progress by transition.animateFloat(label = "progress") { isSelected ->
        if (isSelected) 1f else 0f
    }

    Box(
        modifier = Modifier
            .size(16.dp)
            .drawBehind {
                // In the 16dp box this gives 7dp. The 1dp stroke is centred on that radius, so it
                // reaches 7.5dp and stays inside the box.
                val radius = size.minDimension / 2f - 1.dp.toPx() // Account for stroke width

                // Draw the outer stroke until the circle is fully selected
                if (progress < 1f) {
                    drawCircle(
                        color = color,
                        radius = radius,
                        style = Stroke(width = 1.dp.toPx())
                    )
                }

                // Draw the inner fill which grows with the progress
                if (progress > 0f) {
                    drawCircle(
                        color = color,
                        radius = radius * progress,
                        style = Fill
                    )

                    // Draw the tick mark in the second half of the animation (from 50% to 100%).
                    val tickProgress = ((progress - 0.5f) * 2f).coerceIn(0f, 1f)
                    // Example: progress 0.75 gives tickProgress 0.5, and any progress at or below
                    // 0.5 gives 0, so no tick appears until the fill is half grown.
                    if (tickProgress > 0f) {
                        // Define the two segments of the tick mark.
                        val firstStart = Offset(4.5.dp.toPx(), 8.0.dp.toPx())
                        // Offsets are in dp from the box's top-left corner. The second segment
                        // starts at firstEnd, so the two strokes join.
                        val firstEnd = Offset(7.0.dp.toPx(), 10.5.dp.toPx())
                        val secondEnd = Offset(11.5.dp.toPx(), 6.0.dp.toPx())

                        // Draw the first segment in 'Clear' blend mode so it becomes transparent.
                        val firstSegmentProgress = tickProgress.coerceAtMost(0.5f) * 2f
                        // This reaches 1 at tickProgress 0.5 and stays there. For example,
                        // tickProgress 0.25 draws half of the first segment.
                        val currentFirstEnd = Offset(
                            x = firstStart.x + (firstEnd.x - firstStart.x) * firstSegmentProgress,
                            y = firstStart.y + (firstEnd.y - firstStart.y) * firstSegmentProgress
                        )
                        // BlendMode.Clear erases the pixels underneath, so the tick is cut out of
                        // the fill and its color has no visible effect.
                        drawLine(
                            color = color,
                            start = firstStart,
                            end = currentFirstEnd,
                            strokeWidth = 2.dp.toPx(),
                            cap = StrokeCap.Round,
                            blendMode = BlendMode.Clear
                        )

                        // Draw the second segment on top.
                        if (tickProgress > 0.5f) {
                            // Maps tickProgress 0.5..1 onto 0..1, so the second segment starts
                            // only after the first is complete.
                            val secondSegmentProgress = (tickProgress - 0.5f) * 2f
                            val currentSecondEnd = Offset(
                                x = firstEnd.x + (secondEnd.x - firstEnd.x) * secondSegmentProgress,
                                y = firstEnd.y + (secondEnd.y - firstEnd.y) * secondSegmentProgress
                            )
                            // This segment also uses Clear, so the whole tick shows as a
                            // transparent cutout.
                            drawLine(
                                color = color,
                                start = firstEnd,
                                end = currentSecondEnd,
                                strokeWidth = 2.dp.toPx(),
                                cap = StrokeCap.Round,
                                blendMode = BlendMode.Clear
                            )
                        }
                    }
                }
            }
    )
}
