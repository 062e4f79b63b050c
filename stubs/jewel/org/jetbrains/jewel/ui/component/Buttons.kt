// Stand-in for the Jewel UI library's buttons (org.jetbrains.jewel): the filled default button and the
// outlined one, drawn from their styles, with hovered, pressed, focused and disabled looks.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

/** The state a button is drawn in. */
data class ButtonState(val isEnabled: Boolean = true, val isPressed: Boolean = false, val isHovered: Boolean = false)

/** The primary button of a group. */
@Composable
fun DefaultButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  style: ButtonStyle = JewelTheme.defaultButtonStyle,
  content: @Composable RowScope.() -> Unit,
) = StyledButton(onClick, modifier, enabled, style, content)

/** A secondary button. */
@Composable
fun OutlinedButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  style: ButtonStyle = JewelTheme.outlinedButtonStyle,
  content: @Composable RowScope.() -> Unit,
) = StyledButton(onClick, modifier, enabled, style, content)

@Composable
private fun StyledButton(
  onClick: () -> Unit,
  modifier: Modifier,
  enabled: Boolean,
  style: ButtonStyle,
  content: @Composable RowScope.() -> Unit,
) {
  val interaction = remember { MutableInteractionSource() }
  val hovered by interaction.collectIsHoveredAsState()
  val pressed by interaction.collectIsPressedAsState()
  val focused by interaction.collectIsFocusedAsState()
  /**
   * Focus is kept out of ButtonState and only recolours the border. This stub never draws the
   * focus ring that focusOutlineAlignment and focusOutlineExpand describe, while Jewel's buttons
   * draw that ring around a focused button.
   */
  val state = ButtonState(enabled, pressed && enabled, hovered && enabled)
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  Row(
    modifier
      .defaultMinSize(style.metrics.minSize.width, style.metrics.minSize.height)
      .alpha(if (enabled) 1f else 0.45f)
      .background(style.colors.backgroundFor(state), shape)
      .border(style.metrics.borderWidth, if (focused) style.colors.borderFocused else style.colors.border, shape)
      .hoverable(interaction, enabled)
      .clickable(interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
      .padding(style.metrics.padding),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CompositionLocalProvider(LocalContentColor provides style.colors.content) { content() }
  }
}
