/*
 * Gives one shape to the fill and the border, so their corners match, and pads the content inside
 * them. It sets the content colour for everything inside.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import org.jetbrains.jewel.foundation.theme.LocalContentColor

/** A filled, bordered box with rounded corners; text and icons inside take [foreground]. */
@Composable
fun RoundedCornerBox(
  modifier: Modifier,
  foreground: Color,
  border: Color,
  borderWidth: Dp,
  cornerSize: CornerSize,
  background: Color,
  padding: PaddingValues,
  content: @Composable () -> Unit,
) {
  val shape = RoundedCornerShape(cornerSize)
  // Fill and border cover the whole box; the padding after them only narrows the space the content
  // gets.
  Box(modifier.background(background, shape).border(borderWidth, border, shape).padding(padding)) {
    // Jewel text and icons that take the local content colour use foreground unless given their
    // own.
    CompositionLocalProvider(LocalContentColor provides foreground) { content() }
  }
}
