/*
 * Builds a Markdown styling for timeline messages by starting from a base Jewel styling and
 * rebuilding it with tighter block spacing, resized headings and restyled code blocks. A single
 * composable reads the current Jewel theme, takes paragraphs, block quotes, lists, images,
 * thematic breaks and HTML blocks from the base as they are, and rebuilds the heading and code
 * sections around them. The result is a new MarkdownStyling value that callers hand to the
 * Markdown renderer. It holds no state, so each call builds a fresh value from the theme in effect
 * at that point in the composition.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.rendering.InlinesStyling
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.theme.textAreaStyle

/**
 * Stateless holder for the timeline styling builder, so callers reach it without creating an
 * instance; it keeps no fields and caches nothing between calls.
 */
object TimelineMarkdownStylingTweaker {
    /**
     * Must run inside a composition because it and its default arguments read JewelTheme values,
     * which come from the surrounding theme. It replaces the block spacing with 12.dp. Every
     * heading level is rebuilt with SemiBold text, a line height of 1.25 times its font size and
     * 8.dp top and 4.dp bottom padding, while underline settings come from the base. Indented and
     * fenced code blocks both use editorTextStyle and codeBlockPadding. Fenced blocks also get a
     * 4.dp rounded shape and a 1.dp border in the text area border color, replacing the base shape
     * and border. All other code settings come from the base.
     */
    @Composable
    fun tweakMarkdownStylingForTimeline(
        baseStyle: MarkdownStyling = JewelTheme.markdownStyling,
        editorTextStyle: TextStyle = JewelTheme.editorTextStyle,
        codeBlockPadding: PaddingValues = PaddingValues(8.dp)
    ): MarkdownStyling {
        // Read once and used as the starting style for all six heading levels. This means each
        // heading keeps this style's font and color rather than the base heading text style, and
        // only size, weight and line height change. Font sizes scale from its fontSize by factors
        // of 2, 1.5, 1.25, 1, 0.875 and 0.85 for H1 to H6. For example, if fontSize were 13.sp, H1
        // would be 26.sp with a 32.5.sp line height, and H6 would be 11.05.sp with about 13.8.sp.
        // Inline code, link states, emphasis and inline HTML styles are copied unchanged from each
        // base heading's inlines, by position.
        val defaultTextStyle = JewelTheme.defaultTextStyle
        // Block spacing, paragraph, heading, block quote, code, list, image, thematic break, HTML block
        return MarkdownStyling(
            12.dp,
            baseStyle.paragraph,
            MarkdownStyling.Heading(
                MarkdownStyling.Heading.H1(
                    inlinesStyling = baseStyle.heading.h1.inlinesStyling.let { inlines ->
                        InlinesStyling(
                            defaultTextStyle.copy(
                                fontSize = defaultTextStyle.fontSize * 2,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = defaultTextStyle.fontSize * 2 * 1.25
                            ),
                            inlines.inlineCode,
                            inlines.link,
                            inlines.linkDisabled,
                            inlines.linkFocused,
                            inlines.linkHovered,
                            inlines.linkPressed,
                            inlines.linkVisited,
                            inlines.emphasis,
                            inlines.strongEmphasis,
                            inlines.inlineHtml,
                        )
                    },
                    underlineWidth = baseStyle.heading.h1.underlineWidth,
                    underlineColor = baseStyle.heading.h1.underlineColor,
                    underlineGap = baseStyle.heading.h1.underlineGap,
                    padding = PaddingValues(top = 8.dp, bottom = 4.dp),
                ),
                MarkdownStyling.Heading.H2(
                    inlinesStyling = baseStyle.heading.h2.inlinesStyling.let { inlines ->
                        InlinesStyling(
                            defaultTextStyle.copy(
                                fontSize = defaultTextStyle.fontSize * 1.5,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = defaultTextStyle.fontSize * 1.5 * 1.25
                            ),
                            inlines.inlineCode,
                            inlines.link,
                            inlines.linkDisabled,
                            inlines.linkFocused,
                            inlines.linkHovered,
                            inlines.linkPressed,
                            inlines.linkVisited,
                            inlines.emphasis,
                            inlines.strongEmphasis,
                            inlines.inlineHtml,
                        )
                    },
                    underlineWidth = baseStyle.heading.h2.underlineWidth,
                    underlineColor = baseStyle.heading.h2.underlineColor,
                    underlineGap = baseStyle.heading.h2.underlineGap,
                    padding = PaddingValues(top = 8.dp, bottom = 4.dp),
                ),
                MarkdownStyling.Heading.H3(
                    inlinesStyling = baseStyle.heading.h3.inlinesStyling.let { inlines ->
                        InlinesStyling(
                            defaultTextStyle.copy(
                                fontSize = defaultTextStyle.fontSize * 1.25,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = defaultTextStyle.fontSize * 1.25 * 1.25
                            ),
                            inlines.inlineCode,
                            inlines.link,
                            inlines.linkDisabled,
                            inlines.linkFocused,
                            inlines.linkHovered,
                            inlines.linkPressed,
                            inlines.linkVisited,
                            inlines.emphasis,
                            inlines.strongEmphasis,
                            inlines.inlineHtml,
                        )
                    },
                    underlineWidth = baseStyle.heading.h3.underlineWidth,
                    underlineColor = baseStyle.heading.h3.underlineColor,
                    underlineGap = baseStyle.heading.h3.underlineGap,
                    padding = PaddingValues(top = 8.dp, bottom = 4.dp),
                ),
                MarkdownStyling.Heading.H4(
                    inlinesStyling = baseStyle.heading.h4.inlinesStyling.let { inlines ->
                        InlinesStyling(
                            defaultTextStyle.copy(
                                fontSize = defaultTextStyle.fontSize,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = defaultTextStyle.fontSize * 1.25
                            ),
                            inlines.inlineCode,
                            inlines.link,
                            inlines.linkDisabled,
                            inlines.linkFocused,
                            inlines.linkHovered,
                            inlines.linkPressed,
                            inlines.linkVisited,
                            inlines.emphasis,
                            inlines.strongEmphasis,
                            inlines.inlineHtml,
                        )
                    },
                    underlineWidth = baseStyle.heading.h4.underlineWidth,
                    underlineColor = baseStyle.heading.h4.underlineColor,
                    underlineGap = baseStyle.heading.h4.underlineGap,
                    padding = PaddingValues(top = 8.dp, bottom = 4.dp),
                ),
                MarkdownStyling.Heading.H5(
                    inlinesStyling = baseStyle.heading.h5.inlinesStyling.let { inlines ->
                        InlinesStyling(
                            defaultTextStyle.copy(
                                fontSize = defaultTextStyle.fontSize * 0.875,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = defaultTextStyle.fontSize * 0.875 * 1.25
                            ),
                            inlines.inlineCode,
                            inlines.link,
                            inlines.linkDisabled,
                            inlines.linkFocused,
                            inlines.linkHovered,
                            inlines.linkPressed,
                            inlines.linkVisited,
                            inlines.emphasis,
                            inlines.strongEmphasis,
                            inlines.inlineHtml,
                        )
                    },
                    underlineWidth = baseStyle.heading.h5.underlineWidth,
                    underlineColor = baseStyle.heading.h5.underlineColor,
                    underlineGap = baseStyle.heading.h5.underlineGap,
                    padding = PaddingValues(top = 8.dp, bottom = 4.dp),
                ),
                MarkdownStyling.Heading.H6(
                    inlinesStyling = baseStyle.heading.h6.inlinesStyling.let { inlines ->
                        InlinesStyling(
                            defaultTextStyle.copy(
                                fontSize = defaultTextStyle.fontSize * 0.85,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = defaultTextStyle.fontSize * 0.85 * 1.25
                            ),
                            inlines.inlineCode,
                            inlines.link,
                            inlines.linkDisabled,
                            inlines.linkFocused,
                            inlines.linkHovered,
                            inlines.linkPressed,
                            inlines.linkVisited,
                            inlines.emphasis,
                            inlines.strongEmphasis,
                            inlines.inlineHtml,
                        )
                    },
                    underlineWidth = baseStyle.heading.h6.underlineWidth,
                    underlineColor = baseStyle.heading.h6.underlineColor,
                    underlineGap = baseStyle.heading.h6.underlineGap,
                    padding = PaddingValues(top = 8.dp, bottom = 4.dp),
                ),
            ),
            baseStyle.blockQuote,
            MarkdownStyling.Code(
                MarkdownStyling.Code.Indented(
                    textStyle = editorTextStyle,
                    padding = codeBlockPadding,
                    shape = baseStyle.code.indented.shape,
                    background = baseStyle.code.indented.background,
                    borderWidth = baseStyle.code.indented.borderWidth,
                    borderColor = baseStyle.code.indented.borderColor,
                    fillWidth = baseStyle.code.indented.fillWidth,
                    scrollsHorizontally = baseStyle.code.indented.scrollsHorizontally,
                ),
                MarkdownStyling.Code.Fenced(
                    textStyle = editorTextStyle,
                    padding = codeBlockPadding,
                    shape = RoundedCornerShape(4.dp),
                    background = baseStyle.code.fenced.background,
                    // Override the border of the fenced code blocks
                    borderWidth = 1.dp,
                    borderColor = JewelTheme.textAreaStyle.colors.border,
                    fillWidth = baseStyle.code.fenced.fillWidth,
                    scrollsHorizontally = baseStyle.code.fenced.scrollsHorizontally,
                    infoTextStyle = baseStyle.code.fenced.infoTextStyle,
                    infoPadding = baseStyle.code.fenced.infoPadding,
                    infoPosition = baseStyle.code.fenced.infoPosition
                )
            ),
            baseStyle.list,
            baseStyle.image,
            baseStyle.thematicBreak,
            baseStyle.htmlBlock,
        )
    }
}
