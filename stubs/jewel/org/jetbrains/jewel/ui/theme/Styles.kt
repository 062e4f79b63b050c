// Stand-in for the Jewel UI library's themed component styles (org.jetbrains.jewel): each style in light
// and dark, with the border and focus colours that tell a control's states apart.
package org.jetbrains.jewel.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.CircularProgressStyle
import org.jetbrains.jewel.ui.component.styling.FocusOutlineAlignment
import org.jetbrains.jewel.ui.component.styling.TextAreaColors
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle

private val FocusBlue = Color(0xFF3574F0)

private val buttonMetrics =
  ButtonMetrics(CornerSize(4.dp), PaddingValues(horizontal = 14.dp, vertical = 4.dp), DpSize(72.dp, 28.dp), 1.dp, 2.dp)

/** The filled, primary button: white text on blue. */
val JewelTheme.Companion.defaultButtonStyle: ButtonStyle
  @Composable get() = ButtonStyle(
    ButtonColors(FocusBlue, Color(0xFF2E64D6), Color(0xFF2350B0), Color.White, FocusBlue, Color(0xFF99BBFF)),
    buttonMetrics,
    FocusOutlineAlignment.Outside,
  )

/** The secondary button: text on the panel, in a grey border. */
val JewelTheme.Companion.outlinedButtonStyle: ButtonStyle
  @Composable get() {
    val dark = isDark
    return ButtonStyle(
      ButtonColors(
        if (dark) Color(0xFF2B2D30) else Color(0xFFFFFFFF),
        if (dark) Color(0xFF393B40) else Color(0xFFEBECF0),
        if (dark) Color(0xFF43454A) else Color(0xFFDFE1E5),
        globalColors.text.normal,
        if (dark) Color(0xFF5A5D63) else Color(0xFFC9CCD6),
        FocusBlue,
      ),
      buttonMetrics,
      FocusOutlineAlignment.Outside,
    )
  }

val JewelTheme.Companion.circularProgressStyle: CircularProgressStyle
  @Composable get() = CircularProgressStyle(if (isDark) Color(0xFF868A91) else Color(0xFF6C707E))

val JewelTheme.Companion.textAreaStyle: TextAreaStyle
  @Composable get() = TextAreaStyle(
    TextAreaColors(
      background = if (isDark) Color(0xFF1E1F22) else Color(0xFFFFFFFF),
      border = if (isDark) Color(0xFF4E5157) else Color(0xFFC9CCD6),
      borderFocused = FocusBlue,
    )
  )
