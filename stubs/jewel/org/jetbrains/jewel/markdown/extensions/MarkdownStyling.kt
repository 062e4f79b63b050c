// Stand-in for the Jewel UI library's themed markdown styling (org.jetbrains.jewel): the markdown styles
// of the current theme.
package org.jetbrains.jewel.markdown.extensions

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.rendering.InlinesStyling
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling.Heading

val JewelTheme.Companion.markdownStyling: MarkdownStyling
  @Composable get() {
    val text = defaultTextStyle
    val dark = isDark
    val info = globalColors.text.info
    val rule = if (dark) Color(0xFF393B40) else Color(0xFFEBECF0)
    val codeBackground = if (dark) Color(0xFF1E1F22) else Color(0xFFEDEEF2)
    val link = SpanStyle(color = if (dark) Color(0xFF548AF7) else Color(0xFF2E55A3))
    val underlined = link.copy(textDecoration = TextDecoration.Underline)
    val inlineCode = SpanStyle(fontFamily = FontFamily.Monospace, background = rule)
    fun inlines(style: TextStyle) = InlinesStyling(
      style, inlineCode, link, SpanStyle(color = info), underlined, underlined, underlined, link,
      SpanStyle(fontStyle = FontStyle.Italic), SpanStyle(fontWeight = FontWeight.Bold), SpanStyle(color = info),
    )
    fun heading(scale: Float) =
      inlines(text.copy(fontSize = text.fontSize * scale, lineHeight = text.fontSize * scale * 1.25f, fontWeight = FontWeight.SemiBold))
    val headingPadding = PaddingValues(top = 4.dp, bottom = 4.dp)
    return MarkdownStyling(
      8.dp,
      MarkdownStyling.Paragraph(inlines(text)),
      Heading(
        Heading.H1(heading(2f), 1.dp, rule, 4.dp, headingPadding),
        Heading.H2(heading(1.5f), 1.dp, rule, 4.dp, headingPadding),
        Heading.H3(heading(1.25f), 0.dp, rule, 0.dp, headingPadding),
        Heading.H4(heading(1f), 0.dp, rule, 0.dp, headingPadding),
        Heading.H5(heading(0.875f), 0.dp, rule, 0.dp, headingPadding),
        Heading.H6(heading(0.85f), 0.dp, rule, 0.dp, headingPadding),
      ),
      MarkdownStyling.BlockQuote(PaddingValues(start = 8.dp), 2.dp, rule),
      MarkdownStyling.Code(
        MarkdownStyling.Code.Indented(editorTextStyle, PaddingValues(8.dp), RectangleShape, codeBackground, 0.dp, rule, true, true),
        MarkdownStyling.Code.Fenced(
          editorTextStyle, PaddingValues(8.dp), RectangleShape, codeBackground, 0.dp, rule, true, true,
          text.copy(color = info), PaddingValues(bottom = 4.dp), MarkdownStyling.Code.InfoPosition.Top,
        ),
      ),
      MarkdownStyling.List(4.dp, 6.dp),
      MarkdownStyling.Image(SpanStyle(color = info, fontStyle = FontStyle.Italic)),
      MarkdownStyling.ThematicBreak(PaddingValues(vertical = 4.dp), 1.dp, rule),
      MarkdownStyling.HtmlBlock(editorTextStyle.copy(color = info)),
    )
  }
