package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

object StudioBotComposeUi {
  object RoundedCornerBox {
    val borderWidth: Dp
      @Composable
      get() = remember(JewelTheme.name) {
        // An unresolved key yields Dp.Unspecified, and takeOrElse turns that into 1.dp, so callers
        // always get a concrete width.
        retrieveIntAsDpOrUnspecified("RoundedCornerBox.borderWidth")
          .takeOrElse { 1.dp }
      }

    val cornerSize: CornerSize
      @Composable
      get() = remember(JewelTheme.name) {
        retrieveArcAsCornerSizeOrDefault("RoundedCornerBox.cornerRadius", CornerSize(4.dp))
      }

    val padding: PaddingValues
      @Composable
      get() = remember(JewelTheme.name) {
        retrieveInsetsAsPaddingValues("RoundedCornerBox.insets", PaddingValues(8.dp))
      }

    /**
     * Arguments are positional: the dark fallback key and colour come first, then the light pair,
     * so swapping them inverts the theme colours.
     */
    val border: Color
      @Composable
      get() = rememberColor(
        "RoundedCornerBox.borderColor",
        "ColorPalette.Blue3", Color(0xFF35538F),
        "ColorPalette.Blue10", Color(0xFFC2D6FC),
      )

    val background: Color
      @Composable
      get() = rememberColor(
        "RoundedCornerBox.background",
        "ColorPalette.Blue1", Color(0xFF25324D),
        "ColorPalette.Blue13", Color(0xFFF5F8FE),
      )

    val foreground: Color
      @Composable
      get() = rememberColor(
        "RoundedCornerBox.foreground",
        "ColorPalette.Gray12", Color(0xFFDFE1E5),
        "ColorPalette.Gray1", Color(0xFF000000),
      )
  }

  object Onboarding {
    object Box {
      val border: Color
        @Composable
        get() = rememberColor(
          "Onboarding.Box.borderColor",
          "ColorPalette.Blue8", Color(0xFF548AF7),
          "ColorPalette.Blue4", Color(0xFF3574F0),
        )

      val background: Color
        @Composable
        get() = rememberColor(
          "Onboarding.Box.background",
          "ColorPalette.Gray1", Color(0xFF1E1F22),
          "ColorPalette.Gray14", Color(0xFFFFFFFF),
        )

      val foreground: Color
        @Composable
        get() = rememberColor(
          "Onboarding.Box.foreground",
          "ColorPalette.Gray12", Color(0xFFDFE1E5),
          "ColorPalette.Gray1", Color(0xFF000000),
        )

      val borderWidth: Dp
        @Composable
        get() = remember(JewelTheme.name) {
          // Same fallback rule as RoundedCornerBox.borderWidth, with 1.dp as the default.
          retrieveIntAsDpOrUnspecified("Onboarding.Box.borderWidth").takeOrElse { 1.dp }
        }

      val cornerSize: CornerSize
        @Composable
        get() = remember(JewelTheme.name) { retrieveArcAsCornerSizeOrDefault("Onboarding.Box.cornerRadius", CornerSize(4.dp)) }

      val padding: PaddingValues
        @Composable
        get() = remember(JewelTheme.name) { retrieveInsetsAsPaddingValues("Onboarding.Box.insets", PaddingValues(12.dp)) }
    }
  }

  object Timeline {
    val background: Color
      @Composable
      get() = rememberColor(
        "Timeline.background",
        "ColorPalette.Gray2", Color(0xFF2B2D30),
        "ColorPalette.Gray12", Color(0xFFEBECF0),
      )
    val historyQueryBoxGapHeight: Dp
      @Composable
      get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("Timeline.historyQueryBoxGapHeight").takeOrElse { 8.dp } }
  }

  // Resolves the colour for the current theme and keeps it until the theme changes.
  @Composable
  private fun rememberColor(
    key: String,
    darkFallbackKey: String,
    darkDefault: Color,
    lightFallbackKey: String,
    lightDefault: Color,
  ): Color {
    // Both values are read outside remember so they can serve as its keys.
    val isDark = JewelTheme.isDark
    val name = JewelTheme.name
    // isDark is a key as well as name, so a dark/light change re-resolves the colour even if the
    // name stays the same.
    return remember(name, isDark) {
      if (!isDark) {
        retrieveColor(key, lightFallbackKey, lightDefault)
      }
      else {
        retrieveColor(key, darkFallbackKey, darkDefault)
      }
    }
  }
}
