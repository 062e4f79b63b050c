/*
 * Checks TimelineMarkdownStylingTweaker.tweakMarkdownStylingForTimeline against the theme's own
 * markdown styling. The theme is only readable inside composition, so the base styling and the
 * tweaked one are captured there into lateinit vars and checked after waitForIdle. Headings get
 * sizes scaled from the default text size and a semi-bold weight, fenced code gets a rounded 1dp
 * frame, and block spacing becomes 12dp. assertSame checks that the parts it leaves alone are the
 * very same objects as in the base.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test

class TimelineMarkdownStylingTweakerTest {
  @get:Rule val rule = createComposeRule()

  @Test
  fun headingsScaleTheDefaultTextAndFencedCodeGetsAFrame() {
    lateinit var base: MarkdownStyling
    lateinit var tweaked: MarkdownStyling
    rule.setContent {
      // JewelTheme.markdownStyling is read from the composition, so it has to be taken inside
      // setContent.
      base = JewelTheme.markdownStyling
      tweaked = TimelineMarkdownStylingTweaker.tweakMarkdownStylingForTimeline(base)
    }
    rule.waitForIdle()
    val h1 = tweaked.heading.h1.inlinesStyling.textStyle
    // The theme's default text is 13sp.
    assertEquals(26.sp, h1.fontSize)
    // h1 is twice the 13sp default, 26sp, and its line height is 1.25 × 26 = 32.5sp.
    assertEquals(32.5.sp, h1.lineHeight)
    assertEquals(FontWeight.SemiBold, h1.fontWeight)
    // h6 shrinks to 0.85 × 13sp, about 11.05sp.
    assertEquals(13.sp * 0.85, tweaked.heading.h6.inlinesStyling.textStyle.fontSize)
    // The link style object is reused as it is, not copied.
    assertSame(base.heading.h2.inlinesStyling.link, tweaked.heading.h2.inlinesStyling.link)
    assertEquals(12.dp, tweaked.blockVerticalSpacing)
    assertEquals(RoundedCornerShape(4.dp), tweaked.code.fenced.shape)
    assertEquals(1.dp, tweaked.code.fenced.borderWidth)
    // Only fenced code gets the new shape; indented code keeps the base shape object.
    assertSame(base.code.indented.shape, tweaked.code.indented.shape)
    assertSame(base.paragraph, tweaked.paragraph)
    assertSame(base.list, tweaked.list)
  }
}
