// Stand-in for the Jewel UI library's text components (org.jetbrains.jewel): plain text and a text link.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor

/**
 * Text in [style]. Its colour is [color] if given, else the colour of the container it sits in (a
 * button's content colour, say), else the style's.
 */
@Composable
fun Text(
  text: String,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  fontWeight: FontWeight? = null,
  overflow: TextOverflow = TextOverflow.Clip,
  maxLines: Int = Int.MAX_VALUE,
  style: TextStyle = JewelTheme.defaultTextStyle,
) {
  val resolved = color.takeOrElse { LocalContentColor.current.takeOrElse { style.color } }
  BasicText(
    text,
    modifier,
    style.copy(color = resolved, fontWeight = fontWeight ?: style.fontWeight),
    overflow = overflow,
    maxLines = maxLines,
  )
}

/** A clickable text in the link colour, underlined while hovered. */
@Composable
fun Link(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
  val interaction = remember { MutableInteractionSource() }
  val hovered by interaction.collectIsHoveredAsState()
  Text(
    text,
    modifier
      .hoverable(interaction)
      .clickable(interaction, indication = null, role = Role.Button, onClick = onClick)
      .pointerHoverIcon(PointerIcon.Hand),
    color = if (JewelTheme.isDark) Color(0xFF548AF7) else Color(0xFF2E55A3),
    style = JewelTheme.defaultTextStyle.copy(textDecoration = if (hovered) TextDecoration.Underline else null),
  )
}
