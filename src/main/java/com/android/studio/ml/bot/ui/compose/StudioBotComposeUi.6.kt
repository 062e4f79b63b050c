package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

object StudioBotComposeUi {
  /**
   * Primitive UI constants of Timeline (main timeline view).
   */
  object Timeline {
    object EmptyState {
      object SampleAgentQuery {
        /**
         * Keyed on the theme name, so each value is read from the theme once and read again only
         * after a theme switch.
         */
        val cornerSize @Composable get() = JewelTheme.name.let {
          remember(it) {
            retrieveArcAsCornerSizeOrDefault("Timeline.LinkLabel.AgentMode.cornerRadius", CornerSize(6.dp))
          }
        }

        val borderWidth @Composable get() = JewelTheme.name.let {
          remember(it) {
            // A missing theme key gives an unspecified Dp, which falls back to 1.dp.
            retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.AgentMode.borderWidth").takeOrElse { 1.dp }
          }
        }

        val padding @Composable get() = JewelTheme.name.let {
          remember(it) {
            // Falls back to 12.dp horizontal and 8.dp vertical padding.
            retrieveInsetsAsPaddingValues("Timeline.LinkLabel.AgentMode.insets", PaddingValues(12.dp, 8.dp))
          }
        }

        /**
         * Checks run in the order disabled, pressed, hovered, normal, so a disabled button keeps
         * the disabled color even while pressed or hovered.
         */
        @Composable
        fun backgroundFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> = JewelTheme.name.let {
          // Keyed on the button state and the theme name, so the color is looked up again only
          // when one of them changes.
          remember(state, it) {
            mutableStateOf(
              if (!state.isEnabled) {
                retrieveColor(
                  "Timeline.LinkLabel.AgentMode.backgroundDisabled",
                  if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray12",
                  if (isDark) Color(0xFF4E5157) else Color(0xFFEBECF0),
                )
              }
              else if (state.isPressed) {
                retrieveColor(
                  "Timeline.LinkLabel.AgentMode.backgroundPressed",
                  if (isDark) "ColorPalette.Purple3" else "ColorPalette.Purple8",
                  if (isDark) Color(0xFF433358) else Color(0xFFEFE5FF),
                )
              }
              else if (state.isHovered) {
                retrieveColor(
                  "Timeline.LinkLabel.AgentMode.backgroundHovered",
                  if (isDark) "ColorPalette.Purple2" else "ColorPalette.Purple9",
                  if (isDark) Color(0xFF3B3147) else Color(0xFFF5EDFF),
                )
              }
              else {
                retrieveColor(
                  "Timeline.LinkLabel.AgentMode.backgroundNormal",
                  if (isDark) "ColorPalette.Purple1" else "ColorPalette.Purple10",
                  if (isDark) Color(0xFF2F2936) else Color(0xFFFAF5FF),
                )
              }
            )
          }
        }

        /**
         * Pressed and hovered share the hovered border color. The enabled flag is not checked, so
         * a disabled button gets the normal or hovered border like any other.
         */
        @Composable
        fun borderFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> = JewelTheme.name.let {
          remember(state, it) {
            mutableStateOf(
              if (!state.isPressed && !state.isHovered) {
                retrieveColor(
                  "Timeline.LinkLabel.AgentMode.borderNormal",
                  if (isDark) "ColorPalette.Purple8" else "ColorPalette.Purple4",
                  if (isDark) Color(0xFFA571E6) else Color(0xFF834DF0),
                )
              }
              else {
                retrieveColor(
                  "Timeline.LinkLabel.AgentMode.borderHovered",
                  if (isDark) "ColorPalette.Purple9" else "ColorPalette.Purple3",
                  if (isDark) Color(0xFFB589EC) else Color(0xFF7444D4),
                )
              }
            )
          }
        }
      }
    }

    object QueryBox {
      val padding @Composable get() = JewelTheme.name.let {
        // Fallback padding is start 12.dp, top 0.dp, end 12.dp and bottom 6.dp.
        remember(it) { retrieveInsetsAsPaddingValues("QueryBar.insets", PaddingValues(12.dp, 0.dp, 12.dp, 6.dp)) }
      }

      /**
       * If the theme keys are missing, this falls back to 50.dp, and the maximum height falls back
       * to 200.dp.
       */
      val minTextAreaHeight @Composable get() = JewelTheme.name.let {
        remember(it) { minTextAreaHeight() }
      }

      // Reads the theme value directly, outside of composition.
      @VisibleForTesting
      internal fun minTextAreaHeight() =
        retrieveIntAsDpOrUnspecified("QueryBar.minTextAreaHeight").takeOrElse { 50.dp }

      val maxTextAreaHeight @Composable get() = JewelTheme.name.let {
        remember(it) { maxTextAreaHeight() }
      }

      // Reads the theme value directly, outside of composition.
      @VisibleForTesting
      internal fun maxTextAreaHeight() =
        retrieveIntAsDpOrUnspecified("QueryBar.maxTextAreaHeight").takeOrElse { 200.dp }

      val borderWidth @Composable get() = JewelTheme.name.let {
        remember(it) { retrieveIntAsDpOrUnspecified("QueryBar.borderWidth").takeOrElse { 1.dp } }
      }
    }
  }
}
