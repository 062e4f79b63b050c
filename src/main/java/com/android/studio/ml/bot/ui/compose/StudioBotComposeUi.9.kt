package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.unit.dp
import com.intellij.ui.JBColor
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDp
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme

object StudioBotComposeUi {
  object Timeline {
    object Thinker {
      val background: Color
        @Composable
        get() =
          rememberColor(
            key = "Timeline.Thinker.background",
            darkFallbackKey = "ColorPalette.Gray1",
            darkDefault = Color(0xFF1E1F22),
            lightFallbackKey = "ColorPalette.Gray14",
            lightDefault = Color(0xFFFFFFFF),
          )

      val outerPadding
        @Composable get() =
          remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues(
              key = "Timeline.Thinker.outerPadding",
              default = PaddingValues(horizontal = 20.dp),
            )
          }

      val innerPadding
        @Composable get() =
          remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues(
              key = "Timeline.Thinker.innerPadding",
              default = PaddingValues(8.dp, 6.dp, 6.dp, 6.dp),
            )
          }

      val cornerRadius
        @Composable get() =
          remember(JewelTheme.name) {
            // Keyed on the theme name like the paddings, so the radius follows theme changes.
            retrieveIntAsDp(key = "Timeline.Thinker.cornerRadius", default = 8.dp)
          }
    }

    object FloatingScrollToolbar {
      val border: Color
        @Composable
        get() =
          rememberColor(
            key = "ScrollButton.borderColor",
            darkFallbackKey = "ColorPalette.Blue3",
            darkDefault = Color(0xFF35538F),
            lightFallbackKey = "ColorPalette.Blue10",
            lightDefault = Color(0xFFC2D6FC),
          )

      val background: Color
        @Composable
        get() =
          rememberColor(
            key = "ScrollButton.background",
            darkFallbackKey = "ColorPalette.Blue1",
            darkDefault = Color(0xFF25324D),
            lightFallbackKey = "ColorPalette.Blue13",
            lightDefault = Color(0xFFF5F8FE),
          )

      val pressedBackground: Color
        @Composable
        get() =
          rememberColor(
            key = "ScrollButton.pressedBackground",
            darkFallbackKey = "ColorPalette.Blue2",
            darkDefault = Color(0xFF2E436E),
            lightFallbackKey = "ColorPalette.Blue12",
            lightDefault = Color(0xFFEDF3FF),
          )

      val hoveredBackground: Color
        @Composable
        get() =
          rememberColor(
            key = "ScrollButton.hoveredBackground",
            darkFallbackKey = "ColorPalette.Blue3",
            darkDefault = Color(0xFF35538F),
            lightFallbackKey = "ColorPalette.Blue11",
            lightDefault = Color(0xFFD4E2FF),
          )
    }
  }

  object AdvertiserDialog {
    val background: Color
      @Composable
      get() =
        rememberColor(
          key = "AdvertiserDialog.background",
          darkFallbackKey = "ColorPalette.Gray2",
          darkDefault = Color(0xFF2B2D30),
          lightFallbackKey = "ColorPalette.Gray14",
          lightDefault = Color(0xFFFFFFFF),
        )

    val imageBorder: Color
      @Composable
      get() =
        rememberColor(
          key = "AdvertiserDialog.imageBorder",
          darkFallbackKey = "ColorPalette.Gray3",
          darkDefault = Color(0xFF393B40),
          lightFallbackKey = "ColorPalette.Gray12",
          lightDefault = Color(0xFFEBECF0),
        )
  }

  /**
   * Resolution order is primary key, then fallback key, then default. For example, if
   * "ScrollButton.borderColor" is absent but "ColorPalette.Blue3" resolves, the palette color is
   * used. A null fallbackKey goes straight to default.
   */
  private fun retrieveColor(key: String, fallbackKey: String?, default: Color): Color {
    val color = retrieveColorStrictOrUnspecified(key)
    return when {
      color.isSpecified -> color
      // A fallback key that also fails to resolve yields Unspecified, which takeOrElse replaces
      // with default, so this never returns Unspecified.
      fallbackKey != null -> retrieveColorStrictOrUnspecified(fallbackKey).takeOrElse { default }
      else -> default
    }
  }

  /**
   * Turns a missing key into Color.Unspecified rather than an error, so callers can test
   * isSpecified and try the next source.
   */
  private fun retrieveColorStrictOrUnspecified(key: String): Color {
    return try {
      JBColor.get(key, JBColor.marker(JEWEL_JBCOLOR_MARKER)).toComposeColor()
    } catch (_: AssertionError) {
      Color.Unspecified
    }
  }

  /**
   * Marker passed to [JBColor.get]; a missing key raises an [AssertionError], which is turned into
   * [Color.Unspecified].
   */
  private const val JEWEL_JBCOLOR_MARKER: String = "JEWEL_JBCOLOR_MARKER"
}
