// Stand-in for the Jewel UI library's component styles (org.jetbrains.jewel): the colours and metrics
// that the stand-in components draw with.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import org.jetbrains.jewel.ui.component.ButtonState

/** How a button looks. */
class ButtonStyle(val colors: ButtonColors, val metrics: ButtonMetrics, val focusOutlineAlignment: FocusOutlineAlignment)

/** A button's colours at rest, hovered and pressed. */
class ButtonColors(
  val background: Color,
  val backgroundHovered: Color,
  val backgroundPressed: Color,
  val content: Color,
  val border: Color,
  val borderFocused: Color,
) {
  /** The background for [state]; pressed wins over hovered. */
  fun backgroundFor(state: ButtonState): Color = when {
    state.isPressed -> backgroundPressed
    state.isHovered -> backgroundHovered
    else -> background
  }
}

/** A button's shape and sizes; the focus ring sits [focusOutlineExpand] outside the border. */
class ButtonMetrics(
  val cornerSize: CornerSize,
  val padding: PaddingValues,
  val minSize: DpSize,
  val borderWidth: Dp,
  val focusOutlineExpand: Dp,
)

/** Whether the focus ring is drawn outside the control's border or over it. */
enum class FocusOutlineAlignment { Outside, Inside }

/** The spinner's colour. */
class CircularProgressStyle(val color: Color)

/** How a text area looks. */
class TextAreaStyle(val colors: TextAreaColors)

class TextAreaColors(val background: Color, val border: Color, val borderFocused: Color)
