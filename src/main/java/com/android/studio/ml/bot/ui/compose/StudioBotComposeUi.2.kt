package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.foundation.theme.JewelTheme

// Timeline look-and-feel values, read from the IDE theme and cached per theme name,
// falling back to built-in defaults when the theme does not define them.
internal object StudioBotComposeUi {

  object Timeline {
    val dividerColor: Color
      @Composable
      get() =
        rememberColor(
          key = "Timeline.dividerColor",
          darkFallbackKey = "ColorPalette.Gray3",
          darkDefault = Color(0xFF393B40),
          lightFallbackKey = "ColorPalette.Gray12",
          lightDefault = Color(0xFFEBECF0),
        )

    object History {

      // Cached per theme name, so switching themes re-reads the key, but a theme that changes its
      // values without changing its name keeps the old ones.
      val messageGapHeight: Dp
        @Composable
        get() =
          remember(JewelTheme.name) {
            // An unspecified result, meaning the theme has no such key, falls back to 8.dp; a
            // specified value is used as-is, so a theme value of 10 gives 10.dp.
            retrieveIntAsDpOrUnspecified("Timeline.messageGap")
              .takeIf { it.isSpecified }
              ?.let { it.value.dp } ?: 8.dp
          }

      val chunkGapHeight: Dp
        @Composable
        get() =
          remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("Timeline.chunkGap")
              .takeIf { it.isSpecified }
              ?.let { it.value.dp } ?: 12.dp
          }

      val contentPadding: PaddingValues
        @Composable
        get() =
          remember(JewelTheme.name) {
            // The fallback applies 8.dp to all four sides.
            retrieveInsetsAsPaddingValues("Timeline.History.padding", PaddingValues(8.dp))
          }

      object Message {
        val avatarSize: Dp
          @Composable
          get() =
            remember(JewelTheme.name) {
              // Same lookup-or-default pattern as the gaps above: any specified theme size wins,
              // otherwise 32.dp.
              retrieveIntAsDpOrUnspecified("Timeline.Message.avatarSize")
                .takeIf { it.isSpecified }
                ?.let { it.value.dp } ?: 32.dp
            }

        val chunksGapHeight: Dp
          @Composable
          get() =
            remember(JewelTheme.name) {
              retrieveIntAsDpOrUnspecified("Timeline.Message.chunksGap")
                .takeIf { it.isSpecified }
                ?.let { it.value.dp } ?: 12.dp
            }

        val columnPadding: PaddingValues
          @Composable
          get() =
            remember(JewelTheme.name) {
              // The fallback uses a wider start than the other edges: 12.dp on the start side and
              // 8.dp elsewhere.
              retrieveInsetsAsPaddingValues(
                "Timeline.Message.BotResponse.columnInsets",
                PaddingValues(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
              )
            }

        object BotResponse {
          val background: Color
            @Composable
            get() =
              rememberColor(
                key = "Timeline.Message.BotResponse.background",
                darkFallbackKey = "ColorPalette.Gray1",
                darkDefault = Color(0xFF1E1F22),
                lightFallbackKey = "ColorPalette.Gray14",
                lightDefault = Color(0xFFFFFFFF),
              )

          val padding: PaddingValues
            @Composable
            get() =
              remember(JewelTheme.name) {
                // The fallback bottom of 14.dp is larger than the 8.dp on the other sides.
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.BotResponse.insets",
                  PaddingValues(top = 8.dp, bottom = 14.dp, start = 8.dp, end = 8.dp),
                )
              }

          val cornerRadius: CornerSize
            @Composable
            get() =
              remember(JewelTheme.name) {
                retrieveArcAsCornerSizeOrDefault(
                  "Timeline.Message.BotResponse.cornerRadius",
                  CornerSize(20.dp),
                )
              }
        }
      }
    }
  }
}
