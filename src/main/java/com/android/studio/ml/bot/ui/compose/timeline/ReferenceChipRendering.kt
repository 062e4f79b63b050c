/*
 * Paints rounded pill backgrounds behind character ranges of laid-out text, as a drawBehind
 * modifier. For each range, the modifier looks up the lines holding its start and end offsets. A
 * range on one line gets a single rounded rectangle around its path bounds. A range spanning lines
 * is drawn in three parts: a first-line piece rounded on the left and squared at the right edge,
 * full-width bars for any lines between, and a last-line piece squared at the left and rounded on
 * the right. Every piece is shifted by the caller's offset and moved up by the scroll position, so
 * the chips stay on the text as it scrolls.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Draws on every draw pass from the latest layout result; with an empty range list nothing is
 * painted.
 */
fun Modifier.drawReferenceChips(
    textLayoutResult: TextLayoutResult?,
    referenceRanges: List<TextRange>,
    pillColor: Color,
    scrollState: ScrollState? = null,
    offset: Offset = Offset.Zero,
): Modifier =
    this.drawBehind {
        // Before text has been laid out there is nothing to measure, so no chips are drawn.
        if (textLayoutResult == null) return@drawBehind

        referenceRanges.forEach { range ->
            try {
                val startLineNumber = textLayoutResult.getLineForOffset(range.start)
                val endLineNumber = textLayoutResult.getLineForOffset(range.end)
                // Scroll is in pixels and subtracted from y, so with scroll 40 a chip is drawn
                // 40px above its layout position.
                val scrollValue = scrollState?.value?.toFloat() ?: 0f
                val pillHorizontalPadding = 0.sp
                // Padding is fixed here rather than passed in; sp values become pixels through
                // toPx in the draw scope.
                val pillVerticalPadding = 1.sp

                if (startLineNumber == endLineNumber) {
                    drawSingleLineChip(
                        textLayoutResult = textLayoutResult,
                        color = pillColor,
                        range = range,
                        offset = offset,
                        scrollValue = scrollValue,
                        chipHorizontalPadding = pillHorizontalPadding,
                        chipVerticalPadding = pillVerticalPadding,
                    )
                } else {
                    drawMultilineChip(
                        textLayoutResult = textLayoutResult,
                        color = pillColor,
                        range = range,
                        offset = offset,
                        startLine = startLineNumber,
                        endLine = endLineNumber,
                        scrollValue = scrollValue,
                        chipHorizontalPadding = pillHorizontalPadding,
                        chipVerticalPadding = pillVerticalPadding,
                    )
                }
            } catch (e: IllegalArgumentException) {
                // Ranges that fall outside the laid-out text are skipped.
            }
        }
    }

private fun DrawScope.drawSingleLineChip(
    textLayoutResult: TextLayoutResult,
    color: Color,
    range: TextRange,
    offset: Offset,
    scrollValue: Float,
    chipHorizontalPadding: TextUnit,
    chipVerticalPadding: TextUnit,
) {
    val rangePath = textLayoutResult.getPathForRange(range.start, range.end)
    val rangeBounds = rangePath.getBounds()

    // Worked example: bounds of 100 by 20 with a vertical padding of 2px give a chip of 100 by 24
    // with corner radius 12.
    val chipWidth = rangeBounds.width + chipHorizontalPadding.toPx() * 2
    val chipHeight = rangeBounds.height + chipVerticalPadding.toPx() * 2
    // A radius of half the height makes both ends fully round.
    val cornerRadius = chipHeight / 2

    drawRoundRect(
        color = color,
        topLeft =
            (rangeBounds.topLeft + offset) -
                Offset(
                    chipHorizontalPadding.toPx(),
                    scrollValue + chipVerticalPadding.toPx(),
                ),
        size = Size(chipWidth, chipHeight),
        cornerRadius = CornerRadius(cornerRadius),
    )
}

/**
 * The segments share one color and scroll value, so they read as a single continuous chip.
 */
private fun DrawScope.drawMultilineChip(
    textLayoutResult: TextLayoutResult,
    color: Color,
    range: TextRange,
    offset: Offset,
    startLine: Int,
    endLine: Int,
    scrollValue: Float,
    chipHorizontalPadding: TextUnit,
    chipVerticalPadding: TextUnit,
) {
    drawChipFirstLine(
        layoutResult = textLayoutResult,
        lineIndex = startLine,
        range = range,
        chipHorizontalPadding = chipHorizontalPadding,
        chipVerticalPadding = chipVerticalPadding,
        offset = offset,
        scrollValue = scrollValue,
        color = color,
    )

    for (lineNumber in startLine + 1 until endLine) {
        drawChipIntermediateLine(
            layoutResult = textLayoutResult,
            lineNumber = lineNumber,
            scrollValue = scrollValue,
            offset = offset,
            color = color,
        )
    }

    drawChipLastLine(
        layoutResult = textLayoutResult,
        lineIndex = endLine,
        range = range,
        chipHorizontalPadding = chipHorizontalPadding,
        chipVerticalPadding = chipVerticalPadding,
        offset = offset,
        scrollValue = scrollValue,
        color = color,
    )
}

private fun DrawScope.drawChipFirstLine(
    layoutResult: TextLayoutResult,
    lineIndex: Int,
    range: TextRange,
    chipHorizontalPadding: TextUnit,
    chipVerticalPadding: TextUnit,
    offset: Offset,
    scrollValue: Float,
    color: Color,
): Float {
    // The path is clipped to the end of the start line, so its bounds cover only the part of the
    // range on that line.
    val endInThisLine = layoutResult.getLineEnd(lineIndex)
    val bounds = layoutResult.getPathForRange(range.start, endInThisLine).getBounds()

    val startPadding = chipHorizontalPadding.toPx()
    // The width runs from the text's left bound to the right edge of the draw area, so the chip
    // reaches the wrap point whatever the line length.
    val paddedWidth = (size.width - bounds.left + startPadding)
    val paddedHeight = bounds.height + (chipVerticalPadding.toPx() * 2)

    val cornerRadius = paddedHeight / 2
    val topLeft =
        (bounds.topLeft + offset) -
            Offset(
                startPadding,
                scrollValue + chipVerticalPadding.toPx(),
            )

    // The rounded rectangle gives the rounded left end; the square drawn next covers its right
    // corners.
    drawRoundRect(
        color = color,
        topLeft = topLeft,
        size = Size(paddedWidth, paddedHeight),
        cornerRadius = CornerRadius(cornerRadius),
    )

    // Square off the right end so the chip continues onto the next line.
    drawRect(
        color = color,
        topLeft = Offset(size.width - cornerRadius, topLeft.y),
        size = Size(cornerRadius, paddedHeight),
    )
    // Returns the padded height of this segment.
    return paddedHeight
}

private fun DrawScope.drawChipIntermediateLine(
    layoutResult: TextLayoutResult,
    lineNumber: Int,
    scrollValue: Float,
    offset: Offset,
    color: Color,
) {
    // The bar uses raw line metrics with no padding, so its height is exactly the line height.
    val multiParagraph = layoutResult.multiParagraph
    val topLeft =
        Offset(
            x = multiParagraph.getLineLeft(lineNumber),
            y = multiParagraph.getLineTop(lineNumber),
        ) + offset

    // Each bar spans the full draw width, because the range covers the whole of these lines.
    drawRect(
        color = color,
        topLeft = (topLeft) - Offset(0f, scrollValue),
        size =
            Size(
                width = this.size.width,
                height = multiParagraph.getLineHeight(lineNumber),
            ),
    )
}

private fun DrawScope.drawChipLastLine(
    layoutResult: TextLayoutResult,
    lineIndex: Int,
    range: TextRange,
    chipHorizontalPadding: TextUnit,
    chipVerticalPadding: TextUnit,
    offset: Offset,
    scrollValue: Float,
    color: Color,
): Float {
    // The path starts at the first offset of the end line, so its bounds cover only the range's
    // tail on that line.
    val startInThisLine = layoutResult.getLineStart(lineIndex)
    val bounds = layoutResult.getPathForRange(startInThisLine, range.end).getBounds()
    // Horizontal padding is added once, on the right only, since the left side continues from the
    // line above.
    val paddedWidth = bounds.width + chipHorizontalPadding.toPx()
    val paddedHeight = bounds.height + (chipVerticalPadding.toPx() * 2)
    val cornerRadius = paddedHeight / 2

    // There is no horizontal padding shift here, so the left edge stays at the text bound before
    // squaring.
    val topLeft = (bounds.topLeft + offset) - Offset(0f, scrollValue + chipVerticalPadding.toPx())

    drawRoundRect(
        color = color,
        topLeft = topLeft,
        size = Size(paddedWidth, paddedHeight),
        cornerRadius = CornerRadius(cornerRadius),
    )

    // Square off the left end so the chip reads as continuing from the previous line.
    drawRect(
        color = color,
        topLeft = Offset(offset.x, topLeft.y),
        size = Size(cornerRadius, paddedHeight),
    )

    // Returns the padded height of this segment.
    return paddedHeight
}
