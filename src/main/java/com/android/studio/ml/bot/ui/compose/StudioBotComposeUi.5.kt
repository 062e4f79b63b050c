package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

object StudioBotComposeUi {
    object Timeline {
        object EmptyState {
            object SampleChatQuery {
                // Theme values are cached until the theme name changes.
                val samplesGapHeight: Dp
                    @Composable
                    get() {
                        return remember(JewelTheme.name) {
                            // A missing key yields Dp.Unspecified, which takeOrElse replaces with
                            // the 8.dp default.
                            retrieveIntAsDpOrUnspecified("Timeline.EmptyState.samplesGapHeight")
                                .takeOrElse { 8.dp }
                        }
                    }

                /**
                 * The sample query reuses the Timeline.LinkLabel theme keys for its corner, border
                 * and insets.
                 */
                val cornerSize: CornerSize
                    @Composable
                    get() {
                        return remember(JewelTheme.name) {
                            retrieveArcAsCornerSizeOrDefault("Timeline.LinkLabel.cornerRadius", CornerSize(4.dp))
                        }
                    }

                val borderWidth: Dp
                    @Composable
                    get() {
                        return remember(JewelTheme.name) {
                            retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.borderWidth")
                                .takeOrElse { 1.dp }
                        }
                    }

                val padding: PaddingValues
                    @Composable
                    get() {
                        return remember(JewelTheme.name) {
                            retrieveInsetsAsPaddingValues("Timeline.LinkLabel.insets", PaddingValues(horizontal = 12.dp, vertical = 8.dp))
                        }
                    }

                /**
                 * The color is cached per button state and theme name, so a new State object is
                 * built only when one of those changes.
                 */
                @Composable
                fun backgroundFor(
                    state: ButtonState,
                    isDark: Boolean = JewelTheme.isDark,
                ): State<Color> = remember(state, JewelTheme.name) {
                    // The value is never reassigned, so the returned State stays constant until
                    // the remember keys change.
                    mutableStateOf(
                        when {
                            // Pressed is tested before hovered because a pressed button is
                            // normally hovered too; the reverse order would never show the pressed
                            // color.
                            state.isPressed -> retrieveColor(key = "Timeline.LinkLabel.backgroundPressed", fallbackKey =  if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray10", if (isDark) Color(0xFF4E5157) else Color(0xFFD3D5DB)) // rgb: 78,81,87 : 211,213,219
                            state.isHovered -> retrieveColor(key = "Timeline.LinkLabel.backgroundHovered", fallbackKey =  if (isDark) "ColorPalette.Gray4" else "ColorPalette.Gray11", if (isDark) Color(0xFF43454A) else Color(0xFFDFE1E5)) // rgb: 67,69,74 : 223,225,229
                            else -> retrieveColor(key = "Timeline.LinkLabel.backgroundNormal", fallbackKey =  if (isDark) "ColorPalette.Gray3" else "ColorPalette.Gray12", if (isDark) Color(0xFF393B40) else Color(0xFFEBECF0)) // rgb: 57,59,64 : 235,236,240
                        }
                    )
                }

                /**
                 * Only the disabled case has its own foreground; pressed and hovered share the
                 * normal color.
                 */
                @Composable
                fun contentFor(
                    state: ButtonState,
                    isDark: Boolean = JewelTheme.isDark,
                ): State<Color> = remember(state, JewelTheme.name) {
                    mutableStateOf(
                        when {
                            !state.isEnabled -> retrieveColor(key = "Timeline.LinkLabel.foregroundDisabled", fallbackKey = "ColorPalette.Gray8", if (isDark) Color(0xFF868A91) else Color(0xFFA8ADBD)) // rgb: 134,138,145 : 168,173,189
                            else ->  retrieveColor(key = "Timeline.LinkLabel.foregroundNormal", fallbackKey = if (isDark) "ColorPalette.Gray12" else "ColorPalette.Gray1", if (isDark) Color(0xFFDFE1E5) else Color(0xFF000000)) // rgb: 223,225,229 : 0,0,0
                        }
                    )
                }

                /**
                 * Pressed and hovered share one border color; only the resting state differs.
                 */
                @Composable
                fun borderFor(
                    state: ButtonState,
                    isDark: Boolean = JewelTheme.isDark,
                ): State<Color> = remember(state, JewelTheme.name) {
                    mutableStateOf(
                        when {
                            state.isPressed || state.isHovered -> retrieveColor(key = "Timeline.LinkLabel.borderHovered", fallbackKey =  if (isDark) "ColorPalette.Gray6" else "ColorPalette.Gray8", if (isDark) Color(0xFF5A5D63) else Color(0xFFA8ADBD)) // rgb: 90,93,99 : 168,173,189
                            else -> retrieveColor(key = "Timeline.LinkLabel.borderNormal", fallbackKey =  if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray9", if (isDark) Color(0xFF4E5157) else Color(0xFFC9CCD6)) // rgb: 78,81,87 : 201,204,214
                        }
                    )
                }
            }
        }
    }
}
