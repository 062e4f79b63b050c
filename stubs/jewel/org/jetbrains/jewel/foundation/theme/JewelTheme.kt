// Stand-in for the Jewel UI library's theme (org.jetbrains.jewel): the current theme's name, colours and
// text styles, read from the Swing look and feel the way the library's IDE bridge does.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import javax.swing.UIManager

/** The theme of the Compose UI, answered from the Swing look and feel. */
class JewelTheme private constructor() {
  companion object {
    /** The look and feel's name; a look-and-feel switch changes it, so it serves as a cache key. */
    val name: String
      @Composable get() = UIManager.getLookAndFeel()?.name ?: "Default"

    /** True when the panel background is dark. */
    val isDark: Boolean
      @Composable get() = isDarkTheme()

    val globalColors: GlobalColors
      @Composable get() {
        val dark = isDarkTheme()
        return GlobalColors(
          text = TextColors(
            normal = uiColor("Label.foreground", if (dark) Color(0xFFDFE1E5) else Color(0xFF000000)),
            info = uiColor("Component.infoForeground", if (dark) Color(0xFF868A91) else Color(0xFF6C707E)),
          ),
          toolwindowBackground = uiColor("ToolWindow.background", panelBackground()),
        )
      }

    /** The UI font at 13sp with a 16sp line height, in the normal text colour. */
    val defaultTextStyle: TextStyle
      @Composable get() = TextStyle(color = globalColors.text.normal, fontSize = 13.sp, lineHeight = 16.sp)

    /** The editor's monospaced text. */
    val editorTextStyle: TextStyle
      @Composable get() = defaultTextStyle.copy(fontFamily = FontFamily.Monospace)
  }
}

/** Theme colours shared by all components. */
class GlobalColors(val text: TextColors, val toolwindowBackground: Color)

/** Text colours: [normal] for content, [info] for secondary notes. */
class TextColors(val normal: Color, val info: Color)

/** The colour that text and icons take when they are not given one, set by the container they sit in. */
val LocalContentColor = staticCompositionLocalOf { Color.Unspecified }

private fun panelBackground(): Color = uiColor("Panel.background", Color(0xFFF7F8FA))

private fun isDarkTheme(): Boolean = panelBackground().let { 0.299f * it.red + 0.587f * it.green + 0.114f * it.blue < 0.5f }

private fun uiColor(key: String, default: Color): Color =
  UIManager.getColor(key)?.let { Color(it.red, it.green, it.blue, it.alpha) } ?: default
