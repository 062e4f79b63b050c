// Stand-in for the Jewel UI library's markdown view (org.jetbrains.jewel): parses markdown with commonmark
// and draws its blocks and inlines in the theme's markdown styles.
package org.jetbrains.jewel.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListBlock
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.rendering.InlinesStyling
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

private val parser: Parser = Parser.builder().build()

/**
 * Draws [markdown]. A click on a link passes its destination to [onUrlClick]; when not [enabled], the
 * text is dimmed and links do nothing.
 */
@Composable
fun Markdown(markdown: String, modifier: Modifier = Modifier, enabled: Boolean = true, onUrlClick: (String) -> Unit = {}) {
  // The styling always comes from the theme here; the library's Markdown also takes the styling, a
  // processor and a block renderer as parameters, with the theme's as defaults.
  val styling = JewelTheme.markdownStyling
  val document = remember(markdown) { parser.parse(markdown) }
  Column(modifier, verticalArrangement = Arrangement.spacedBy(styling.blockVerticalSpacing)) {
    Blocks(document, styling, enabled, onUrlClick)
  }
}

@Composable
private fun Blocks(parent: Node, styling: MarkdownStyling, enabled: Boolean, onUrlClick: (String) -> Unit) {
  var node = parent.firstChild
  while (node != null) {
    Block(node, styling, enabled, onUrlClick)
    node = node.next
  }
}

@Composable
private fun Block(node: Node, styling: MarkdownStyling, enabled: Boolean, onUrlClick: (String) -> Unit) {
  when (node) {
    is Paragraph -> Inlines(node, styling.paragraph.inlinesStyling, styling, enabled, onUrlClick)
    is Heading -> {
      val level = with(styling.heading) { listOf(h1, h2, h3, h4, h5, h6)[node.level.coerceIn(1, 6) - 1] }
      Column(Modifier.padding(level.padding)) {
        Inlines(node, level.inlinesStyling, styling, enabled, onUrlClick)
        if (level.underlineWidth > 0.dp) {
          Spacer(Modifier.height(level.underlineGap))
          Box(Modifier.fillMaxWidth().height(level.underlineWidth).background(level.underlineColor))
        }
      }
    }
    is ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(styling.list.itemGap)) {
      var number = (node as? OrderedList)?.markerStartNumber ?: 1
      var item = node.firstChild
      while (item != null) {
        // Markers are fixed here: every bullet list shows "•" and every ordered list shows its
        // number with ".", whatever delimiter the source used; the library instead takes the
        // bullet from the list styling and keeps the source's delimiter.
        val marker = if (node is BulletList) "•" else "${number++}."
        Row(horizontalArrangement = Arrangement.spacedBy(styling.list.markerGap)) {
          Inlines(null, styling.paragraph.inlinesStyling, styling, enabled, onUrlClick, marker)
          Column(verticalArrangement = Arrangement.spacedBy(styling.blockVerticalSpacing)) {
            Blocks(item, styling, enabled, onUrlClick)
          }
        }
        item = item.next
      }
    }
    is FencedCodeBlock -> CodeBlock(node.literal, node.info, styling.code.fenced)
    is IndentedCodeBlock -> CodeBlock(node.literal, null, styling.code.indented)
    is BlockQuote -> Row(Modifier.height(IntrinsicSize.Min)) {
      Box(Modifier.width(styling.blockQuote.lineWidth).fillMaxHeight().background(styling.blockQuote.lineColor))
      Column(Modifier.padding(styling.blockQuote.padding), verticalArrangement = Arrangement.spacedBy(styling.blockVerticalSpacing)) {
        Blocks(node, styling, enabled, onUrlClick)
      }
    }
    is ThematicBreak -> Box(
      Modifier.padding(styling.thematicBreak.padding).fillMaxWidth().height(styling.thematicBreak.lineWidth)
        .background(styling.thematicBreak.lineColor)
    )
    is HtmlBlock -> BasicText(node.literal.trimEnd(), style = styling.htmlBlock.textStyle)
  }
}

@Composable
private fun CodeBlock(code: String, info: String?, style: MarkdownStyling.Code.Block) {
  var box = if (style.fillWidth) Modifier.fillMaxWidth() else Modifier
  box = box.background(style.background, style.shape)
  // A zero width would still draw a hairline, so no border is drawn at all then.
  if (style.borderWidth > 0.dp) box = box.border(style.borderWidth, style.borderColor, style.shape)
  Column(box.padding(style.padding)) {
    if (style is MarkdownStyling.Code.Fenced && !info.isNullOrBlank() &&
      style.infoPosition == MarkdownStyling.Code.InfoPosition.Top) {
      BasicText(info, Modifier.padding(style.infoPadding), style.infoTextStyle)
    }
    BasicText(
      code.trimEnd('\n'),
      if (style.scrollsHorizontally) Modifier.horizontalScroll(rememberScrollState()) else Modifier,
      style.textStyle,
      softWrap = !style.scrollsHorizontally,
    )
  }
}

/** The inlines of [parent] (or just [plain]) as one text; it takes the content colour of its container. */
@Composable
private fun Inlines(
  parent: Node?,
  inlines: InlinesStyling,
  styling: MarkdownStyling,
  enabled: Boolean,
  onUrlClick: (String) -> Unit,
  plain: String? = null,
) {
  val text = plain?.let(::AnnotatedString)
    ?: buildAnnotatedString { appendInlines(parent!!, inlines, styling.image, enabled, onUrlClick) }
  val color = LocalContentColor.current.takeOrElse { inlines.textStyle.color }
  val style: TextStyle = inlines.textStyle.copy(color = if (enabled) color else color.copy(alpha = 0.5f))
  BasicText(text, style = style)
}

private fun AnnotatedString.Builder.appendInlines(
  parent: Node,
  inlines: InlinesStyling,
  image: MarkdownStyling.Image,
  enabled: Boolean,
  onUrlClick: (String) -> Unit,
) {
  var node = parent.firstChild
  while (node != null) {
    when (node) {
      is org.commonmark.node.Text -> append(node.literal)
      is Code -> withStyle(inlines.inlineCode) { append(node.literal) }
      is Emphasis -> withStyle(inlines.emphasis) { appendInlines(node, inlines, image, enabled, onUrlClick) }
      is StrongEmphasis -> withStyle(inlines.strongEmphasis) { appendInlines(node, inlines, image, enabled, onUrlClick) }
      is Link -> {
        val url = node.destination
        if (enabled) {
          val styles = TextLinkStyles(inlines.link, inlines.linkFocused, inlines.linkHovered, inlines.linkPressed)
          withLink(LinkAnnotation.Clickable(url, styles) { onUrlClick(url) }) {
            appendInlines(node, inlines, image, enabled, onUrlClick)
          }
        } else {
          withStyle(inlines.linkDisabled) { appendInlines(node, inlines, image, enabled, onUrlClick) }
        }
      }
      is Image -> withStyle(image.altText) { appendInlines(node, inlines, image, enabled, onUrlClick) }
      is SoftLineBreak -> append(' ')
      is HardLineBreak -> append('\n')
      is HtmlInline -> withStyle(inlines.inlineHtml) { append(node.literal) }
      else -> appendInlines(node, inlines, image, enabled, onUrlClick)
    }
    node = node.next
  }
}
