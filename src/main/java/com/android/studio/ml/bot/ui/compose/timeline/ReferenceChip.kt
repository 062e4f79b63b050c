/*
 * Draws clickable chips over a text field so that each inline reference's characters are covered
 * by a chip showing its short name. ReferenceChipsOverlay reads the latest text layout and
 * measures each reference's range. It places a ReferenceChip at that spot, shifted by the caller's
 * offset and by the field's scroll position. ReferenceChip draws the pill, a tooltip with the
 * detailed name, and separate targets for opening and for removing; the overlay binds both
 * callbacks to their reference.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset

import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

/**
 * A composable that displays a list of reference chips over a text input field.
 * Each chip represents an inline reference.
 */
@Composable
fun ReferenceChipsOverlay(
    textLayoutResult: TextLayoutResult?,
    inlineReferences: List<QueryBoxState.InlineReference>,
    scrollState: ScrollState,
    onRemoveReference: (QueryBoxState.InlineReference) -> Unit,
    onClickReference: (QueryBoxState.InlineReference) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = JewelTheme.defaultTextStyle,
    offset: Offset = Offset.Zero,
) {
    // Without a layout result, no positions can be measured, so nothing is drawn, not even the
    // root Box.
    textLayoutResult ?: return
    val density = LocalDensity.current
    Box(modifier = modifier.testTag("chat.timeline.content.inlineRefChips.root")) {
        inlineReferences.forEach { reference ->
            val textLength = textLayoutResult.layoutInput.text.length
            // A range that ends past the laid-out text is stale for this layout. For example, a
            // reference at 10..15 after the text shrinks to 12 characters. Such a range is skipped
            // rather than measured.
            if (reference.range.end > textLength) {
                return@forEach
            }
            // Both ends are mapped to line indices. A reference that wraps onto a second line gets
            // no chip at all.
            val startLineIndex = textLayoutResult.getLineForOffset(reference.range.start)
            val endLineIndex = textLayoutResult.getLineForOffset(reference.range.end)
            if (startLineIndex != endLineIndex) {
                // TODO: implement chip that supports multi-line wrapping.
                return@forEach
            }
            // The bounding box of the range's glyph outline gives the chip's left edge and width
            // in layout pixels. Only left and right are used; the vertical position comes from the
            // line top instead.
            val bounds =
                try {
                    textLayoutResult.getPathForRange(
                        start = reference.range.start,
                        end = reference.range.end,
                    ).getBounds()
                } catch (e: IllegalArgumentException) {
                    // Skip references whose range the layout cannot resolve.
                    return@forEach
                }

            // The top y of the start line, in layout pixels.
            val lineTop = textLayoutResult.getLineTop(startLineIndex)

            // This is the line's extra padding minus the chip's own top and bottom padding, in
            // pixels. For example, 10dp line padding and 3dp chip padding leave 4dp, and half of
            // that goes above the chip.
            val paddingPx =
                with(density) {
                    (StudioBotComposeUi.Timeline.QueryBox.multilineLinePadding -
                        StudioBotComposeUi.Timeline.QueryBox.inlineChipVerticalPadding * 2).toPx()
                }

            // Continuing the example, the chip starts 2dp below the line top, so the 4dp of slack
            // is split evenly above and below it.
            val chipTop = lineTop + (paddingPx / 2)

            // Subtracting scrollState.value keeps the chip on its text as the field scrolls. For
            // example, lineTop 40px, half padding 2px, offset.y 0 and a 30px scroll give y = 12.
            // toInt truncates any fraction.
            val chipOffset =
                IntOffset(
                    x = (bounds.left + offset.x).toInt(),
                    y = (chipTop + offset.y - scrollState.value).toInt(),
                )

            // The width is the pixel span of the range's bounds converted to Dp, so the chip is
            // exactly as wide as the characters it stands for.
            val chipWidth =
                bounds.right
                    .run { (this - bounds.left) }
                    .run { with(density) { this@run.toDp() } }
            // Keying remember on the callback and the reference reuses the same lambda across
            // recompositions until either of them changes.
            ReferenceChip(
                reference = reference,
                onRemove = remember(onRemoveReference, reference) { { onRemoveReference(reference) } },
                onClick = remember(onClickReference, reference) { { onClickReference(reference) } },
                textStyle = textStyle,
                width = chipWidth,
                modifier = Modifier.offset { chipOffset },
            )
        }
    }
}

/**
 * A composable that displays a reference chip.
 */
@Composable
fun ReferenceChip(
    reference: QueryBoxState.InlineReference,
    onRemove: () -> Unit,
    onClick: () -> Unit,
    textStyle: TextStyle,
    width: Dp,
    modifier: Modifier = Modifier,
) {
    // The tooltip shows the detailed name on hover, while the chip itself shows only the short
    // name.
    val chipColor = StudioBotComposeUi.Timeline.QueryBox.chipColor
    Tooltip(
        modifier = modifier,
        tooltip = {
            Box(modifier = Modifier.testTag("chat.timeline.content.inlineRefChips.tooltip")) {
                Text(
                    text = reference.referencedItem.detailedName,
                    modifier =
                    Modifier.testTag(
                        "chat.timeline.content.inlineRefChips.tooltipText",
                    ),
                )
            }
        },
        content = {
            Row(
                modifier =
                    Modifier
                        .testTag("chat.timeline.content.inlineRefChips.chip")
                        .width(width = width)
                        .background(
                            color = chipColor,
                            shape = CircleShape,
                        ).clickable(onClick = onClick)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(vertical = StudioBotComposeUi.Timeline.QueryBox.inlineChipVerticalPadding),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and its spacer appear only when the referenced item has an icon;
                // otherwise the row starts with the name.
                reference.referencedItem.icon?.let { icon ->
                    KnownIcon(icon = icon, modifier = Modifier.size(StudioBotComposeUi.Timeline.QueryBox.inlineChipIconSize))
                    Spacer(modifier = Modifier.width(StudioBotComposeUi.Timeline.QueryBox.inlineChipElementSpacing))
                }
                // maxLines = 1 keeps the name on a single row, which matches the one-line width
                // the overlay measured.
                Text(
                    text = reference.referencedItem.shortName,
                    maxLines = 1,
                    style = textStyle,
                )
                Spacer(modifier = Modifier.width(StudioBotComposeUi.Timeline.QueryBox.inlineChipElementSpacing))
                // The ✕ glyph has its own clickable that calls onRemove, separate from the row's
                // onClick. It also switches back to the default pointer instead of the row's hand.
                Text(
                    text = "\u2715",
                    modifier =
                        Modifier
                            .testTag("chat.timeline.content.inlineRefChips.removeButton")
                            .clickable(onClick = onRemove)
                            .pointerHoverIcon(PointerIcon.Default),
                    style = textStyle,
                )
                // This trailing spacer leaves a gap between the ✕ and the chip's right edge.
                Spacer(modifier = Modifier.width(StudioBotComposeUi.Timeline.QueryBox.inlineChipElementSpacing))
            }
        },
    )
}
