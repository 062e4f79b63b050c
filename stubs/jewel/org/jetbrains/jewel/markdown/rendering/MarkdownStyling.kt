// Stand-in for the Jewel UI library's markdown styles (org.jetbrains.jewel): how each kind of markdown
// block and inline is drawn.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

/** Styles of inline markdown: the base text and the spans laid over it. */
class InlinesStyling(
  val textStyle: TextStyle,
  val inlineCode: SpanStyle,
  val link: SpanStyle,
  val linkDisabled: SpanStyle,
  val linkFocused: SpanStyle,
  val linkHovered: SpanStyle,
  val linkPressed: SpanStyle,
  val linkVisited: SpanStyle,
  val emphasis: SpanStyle,
  val strongEmphasis: SpanStyle,
  val inlineHtml: SpanStyle,
)

/** Styles of each markdown block kind, and the space between blocks. */
class MarkdownStyling(
  val blockVerticalSpacing: Dp,
  val paragraph: Paragraph,
  val heading: Heading,
  val blockQuote: BlockQuote,
  val code: Code,
  val list: List,
  val image: Image,
  val thematicBreak: ThematicBreak,
  val htmlBlock: HtmlBlock,
) {
  class Paragraph(val inlinesStyling: InlinesStyling)

  class Heading(val h1: H1, val h2: H2, val h3: H3, val h4: H4, val h5: H5, val h6: H6) {
    /** One heading level: its text and the rule drawn [underlineGap] below it, if [underlineWidth] > 0. */
    abstract class Level(
      val inlinesStyling: InlinesStyling,
      val underlineWidth: Dp,
      val underlineColor: Color,
      val underlineGap: Dp,
      val padding: PaddingValues,
    )

    class H1(inlinesStyling: InlinesStyling, underlineWidth: Dp, underlineColor: Color, underlineGap: Dp, padding: PaddingValues) :
      Level(inlinesStyling, underlineWidth, underlineColor, underlineGap, padding)
    class H2(inlinesStyling: InlinesStyling, underlineWidth: Dp, underlineColor: Color, underlineGap: Dp, padding: PaddingValues) :
      Level(inlinesStyling, underlineWidth, underlineColor, underlineGap, padding)
    class H3(inlinesStyling: InlinesStyling, underlineWidth: Dp, underlineColor: Color, underlineGap: Dp, padding: PaddingValues) :
      Level(inlinesStyling, underlineWidth, underlineColor, underlineGap, padding)
    class H4(inlinesStyling: InlinesStyling, underlineWidth: Dp, underlineColor: Color, underlineGap: Dp, padding: PaddingValues) :
      Level(inlinesStyling, underlineWidth, underlineColor, underlineGap, padding)
    class H5(inlinesStyling: InlinesStyling, underlineWidth: Dp, underlineColor: Color, underlineGap: Dp, padding: PaddingValues) :
      Level(inlinesStyling, underlineWidth, underlineColor, underlineGap, padding)
    class H6(inlinesStyling: InlinesStyling, underlineWidth: Dp, underlineColor: Color, underlineGap: Dp, padding: PaddingValues) :
      Level(inlinesStyling, underlineWidth, underlineColor, underlineGap, padding)
  }

  /** A quote: its content padded beside a vertical line. */
  class BlockQuote(val padding: PaddingValues, val lineWidth: Dp, val lineColor: Color)

  class Code(val indented: Indented, val fenced: Fenced) {
    /** A code block's box; [fillWidth] stretches it, [scrollsHorizontally] keeps long lines unwrapped. */
    abstract class Block(
      val textStyle: TextStyle,
      val padding: PaddingValues,
      val shape: Shape,
      val background: Color,
      val borderWidth: Dp,
      val borderColor: Color,
      val fillWidth: Boolean,
      val scrollsHorizontally: Boolean,
    )

    class Indented(
      textStyle: TextStyle,
      padding: PaddingValues,
      shape: Shape,
      background: Color,
      borderWidth: Dp,
      borderColor: Color,
      fillWidth: Boolean,
      scrollsHorizontally: Boolean,
    ) : Block(textStyle, padding, shape, background, borderWidth, borderColor, fillWidth, scrollsHorizontally)

    /** A fenced block, which also shows its info string (the language) unless [infoPosition] hides it. */
    class Fenced(
      textStyle: TextStyle,
      padding: PaddingValues,
      shape: Shape,
      background: Color,
      borderWidth: Dp,
      borderColor: Color,
      fillWidth: Boolean,
      scrollsHorizontally: Boolean,
      val infoTextStyle: TextStyle,
      val infoPadding: PaddingValues,
      val infoPosition: InfoPosition,
    ) : Block(textStyle, padding, shape, background, borderWidth, borderColor, fillWidth, scrollsHorizontally)

    enum class InfoPosition { Top, Hidden }
  }

  /** Lists: the gap between items and between an item's marker and its content. */
  class List(val itemGap: Dp, val markerGap: Dp)

  /** Images are not fetched: they show as their alt text in [altText]. */
  class Image(val altText: SpanStyle)

  class ThematicBreak(val padding: PaddingValues, val lineWidth: Dp, val lineColor: Color)

  class HtmlBlock(val textStyle: TextStyle)
}
