package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Theme-dependent sizes and colors for the bot timeline. Each value is read by key from the
 * current IDE theme, with a hard-coded fallback.
 */
object StudioBotComposeUi {
  object Timeline {
    object History {

      object Message {

        object BotResponse {

          object CodeChunk {
            val padding
              @Composable
              get() =
                remember(JewelTheme.name) {
                  // Keyed on JewelTheme.name so that switching themes re-reads the key. Without
                  // the key, the value cached under the first theme would stay in this composition
                  // slot.
                  retrieveInsetsAsPaddingValues(
                    "Timeline.Message.BotResponse.CodeChunk.padding",
                    PaddingValues(6.dp, 4.dp),
                  )
                }

            val cornerSize
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveArcAsCornerSizeOrDefault(
                    "Timeline.Message.BotResponse.CodeChunk.cornerRadius",
                    CornerSize(6.dp),
                  )
                }

            val borderColor
              @Composable
              get() =
                rememberColor(
                  "Timeline.Message.BotResponse.CodeChunk.borderColor",
                  "ColorPalette.Gray5",
                  Color(0xFF4E5157),
                  "ColorPalette.Gray9",
                  Color(0xFFC9CCD6),
                )

            val borderWidth
              @Composable
              get() =
                remember(JewelTheme.name) {
                  // A missing key gives Dp.Unspecified, which takeOrElse replaces with 1.dp.
                  retrieveIntAsDpOrUnspecified("Timeline.Message.BotResponse.CodeChunk.borderWidth")
                    .takeOrElse { 1.dp }
                }

            val backgroundColor
              @Composable
              get() =
                rememberColor(
                  "Timeline.Message.BotResponse.CodeChunk.backgroundColor",
                  "ColorPalette.Gray1",
                  Color(0xFF1E1F22),
                  "ColorPalette.Gray14",
                  Color(0xFFFFFFFF),
                )
          }
        }

        /**
         * These values read keys under the Timeline.Message.UserQuery prefix, not UserQuestion, so
         * a theme must use that prefix to override them.
         */
        object UserQuestion {

          val padding
            @Composable
            get() =
              remember(JewelTheme.name) {
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.UserQuery.insets",
                  PaddingValues(8.dp, 4.dp),
                )
              }

          /**
           * This shares the QueryBar.pillColor key, so a theme override of that key also recolors
           * this chip.
           */
          val chipColor
            @Composable
            get() =
              rememberColor(
                "QueryBar.pillColor",
                "ColorPalette.Gray4",
                Color(0xFF43454A),
                "ColorPalette.Gray11",
                Color(0xFFDFE1E5),
              )

          val editColumnPadding
            @Composable
            get() =
              remember(JewelTheme.name) {
                // The fallback sets only the start inset, so the other three sides are 0.dp unless
                // the theme supplies them.
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.UserQuery.edit.columnInsets",
                  PaddingValues(start = 8.dp),
                )
              }

          val hoveredBackground
            @Composable
            get() =
              rememberColor(
                "Timeline.Message.UserQuery.hovered.background",
                "ColorPalette.Gray3",
                Color(0xFF393B40),
                "ColorPalette.Gray12",
                Color(0xFFEBECF0),
              )

          val cornerRadius
            @Composable
            get() =
              remember(JewelTheme.name) {
                retrieveArcAsCornerSizeOrDefault(
                  "Timeline.Message.UserQuery.cornerRadius",
                  CornerSize(20.dp),
                )
              }

          object FloatingActionBar {

            val borderColor
              @Composable
              get() =
                rememberColor(
                  "Timeline.Message.UserQuery.FloatingActionBar.borderColor",
                  "ColorPalette.Gray5",
                  Color(0xFF4E5157),
                  "ColorPalette.Gray9",
                  Color(0xFFC9CCD6),
                )

            val borderWidth
              @Composable
              get() =
                remember(JewelTheme.name) {
                  // This reads the UserQuery-level borderWidth key, not one under
                  // FloatingActionBar.
                  retrieveIntAsDpOrUnspecified("Timeline.Message.UserQuery.borderWidth")
                    .takeOrElse { 1.dp }
                }

            val padding
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveInsetsAsPaddingValues(
                    "Timeline.Message.UserQuery.FloatingActionBar.insets",
                    PaddingValues(2.dp),
                  )
                }
          }
        }
      }
    }
  }
}
