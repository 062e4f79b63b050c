// Stand-in for the Jewel UI library's typography (org.jetbrains.jewel): the text styles derived from the
// theme's default text.
package org.jetbrains.jewel.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** Text styles of the theme. */
class Typography(
  /** One point smaller than the default text. */
  val medium: TextStyle,
)

val JewelTheme.Companion.typography: Typography
  @Composable get() = defaultTextStyle.let { Typography(medium = it.copy(fontSize = (it.fontSize.value - 1).sp)) }
