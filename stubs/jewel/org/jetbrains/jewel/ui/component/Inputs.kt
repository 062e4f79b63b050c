// Stand-in for the Jewel UI library's input controls (org.jetbrains.jewel): a checkbox with its label and
// a multi-line text area.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.textAreaStyle

/** A checkbox followed by its label; a click anywhere on the row toggles it. */
@Composable
fun CheckboxRow(
  checked: Boolean,
  onCheckedChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  content: @Composable RowScope.() -> Unit,
) {
  val colors = JewelTheme.textAreaStyle.colors
  Row(
    modifier
      .toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
      .alpha(if (enabled) 1f else 0.45f),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // This stub draws the box and tick itself in the text area's colours, whereas Jewel's checkbox
    // paints the theme's checkbox icons.
    Canvas(Modifier.size(16.dp)) {
      val radius = CornerRadius(3.dp.toPx())
      if (checked) {
        drawRoundRect(colors.borderFocused, cornerRadius = radius)
        val tick = Path().apply {
          moveTo(size.width * 0.25f, size.height * 0.5f)
          lineTo(size.width * 0.43f, size.height * 0.7f)
          lineTo(size.width * 0.75f, size.height * 0.3f)
        }
        drawPath(tick, Color.White, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
      } else {
        drawRoundRect(colors.background, cornerRadius = radius)
        drawRoundRect(colors.border, Offset(0.5f, 0.5f), size.copy(size.width - 1f, size.height - 1f), radius, Stroke(1.dp.toPx()))
      }
    }
    content()
  }
}

/** An editable multi-line text in a bordered box; [decorationBoxModifier] pads the text inside it. */
@Composable
fun TextArea(
  value: TextFieldValue,
  onValueChange: (TextFieldValue) -> Unit,
  modifier: Modifier = Modifier,
  decorationBoxModifier: Modifier = Modifier,
) {
  val colors = JewelTheme.textAreaStyle.colors
  val interaction = remember { MutableInteractionSource() }
  val focused by interaction.collectIsFocusedAsState()
  val textStyle = JewelTheme.defaultTextStyle
  val shape = RoundedCornerShape(4.dp)
  BasicTextField(
    value,
    onValueChange,
    modifier.background(colors.background, shape).border(1.dp, if (focused) colors.borderFocused else colors.border, shape),
    textStyle = textStyle,
    cursorBrush = SolidColor(textStyle.color),
    interactionSource = interaction,
    decorationBox = { inner -> Box(decorationBoxModifier) { inner() } },
  )
}
