package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

object StudioBotComposeUi {

    object Timeline {
        object QueryBox {
            /** Returns the size of the icon within an inline chip, scaled by the font scale. */
            val inlineChipIconSize: Dp
                @Composable
                get() {
                    val fontScale = LocalDensity.current.fontScale
                    val theme = JewelTheme.name

                    // Keyed on the theme name and font scale, so the size is re-read after a
                    // look-and-feel switch and rescaled after a font scale change. Without either
                    // key, a stale cached size would stay in use.
                    return remember(theme, fontScale) {
                        // A missing or unreadable theme key gives Dp.Unspecified, which falls back
                        // to 16 dp.
                        val size = retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.iconSize")
                            .takeOrElse { 16.dp }

                        // Scaling keeps the icon in step with the chip text. For example, 16 dp at
                        // font scale 1.25 gives 20 dp.
                        size * fontScale
                    }
                }

            /** Returns the spacing between the elements of an inline chip, scaled by the font scale. */
            val inlineChipElementSpacing: Dp
                @Composable
                get() {
                    val fontScale = LocalDensity.current.fontScale
                    val theme = JewelTheme.name

                    // Cached on the same keys as the icon size, for the same reason.
                    return remember(theme, fontScale) {
                        val spacing = retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.elementSpacing")
                            .takeOrElse { 4.dp }

                        // For example, the 4 dp fallback at font scale 1.5 gives 6 dp.
                        spacing * fontScale
                    }
                }

            /** Background for drop overlay. */
            val dropOverlayBackgroundColor: Color
                @Composable
                get() = rememberColor(
                    key = "QueryBar.dropOverlay.backgroundColor",
                    darkFallbackKey = "ColorPalette.Blue1",
                    darkDefault = Color(0xFF25324D),
                    lightFallbackKey = "ColorPalette.Blue12",
                    lightDefault = Color(0xFFEDF3FF),
                )

            /** Border color for drop overlay. */
            val dropOverlayBorderColor: Color
                @Composable
                get() = rememberColor(
                    key = "QueryBar.dropOverlay.borderColor",
                    darkFallbackKey = "ColorPalette.Blue5",
                    darkDefault = Color(0xFF366ACE),
                    lightFallbackKey = "ColorPalette.Blue5",
                    lightDefault = Color(0xFF4682FA),
                )

            /** Foreground color for drop overlay. */
            val dropOverlayForegroundColor: Color
                @Composable
                get() = rememberColor(
                    key = "QueryBar.dropOverlay.foregroundColor",
                    darkFallbackKey = "ColorPalette.Blue8",
                    darkDefault = Color(0xFF548AF7),
                    lightFallbackKey = "ColorPalette.Blue5",
                    lightDefault = Color(0xFF4682FA),
                )

            object StopButton {
                /** Returns the background color for the stop button in its normal state. */
                val background
                    @Composable
                    get() = rememberColor(
                        key = "Timeline.StopButton.backgroundNormal",
                        darkFallbackKey = "ColorPalette.Red2",
                        darkDefault = Color(0xFF472B2B),
                        lightFallbackKey = "ColorPalette.Red10",
                        lightDefault = Color(0xFFFFEBEC),
                    )

                /** Returns the background color for the stop button when it is hovered. */
                val backgroundHovered
                    @Composable
                    get() = rememberColor(
                        key = "Timeline.StopButton.backgroundHovered",
                        darkFallbackKey = "ColorPalette.Red3",
                        darkDefault = Color(0xFF5E3838),
                        lightFallbackKey = "ColorPalette.Red9",
                        lightDefault = Color(0xFFFAD4D8),
                    )

                /** Returns the border color for the stop button. */
                val border
                    @Composable
                    get() = rememberColor(
                        key = "Timeline.StopButton.border",
                        darkFallbackKey = "ColorPalette.Red2",
                        darkDefault = Color(0xFF472B2B),
                        lightFallbackKey = "ColorPalette.Red10",
                        lightDefault = Color(0xFFFFEBEC),
                    )
            }
        }

        object ExperimentalNotice {
            /**
             * Returns the padding for the experimental notice.
             */
            val padding: PaddingValues
                @Composable
                get() {
                    val theme = JewelTheme.name

                    // Keyed only on the theme name, because these insets are not multiplied by the
                    // font scale and need no refresh when it changes.
                    return remember(theme) {
                        // The given PaddingValues are the default used when the theme has no
                        // "ExperimentalNotice.insets" entry.
                        retrieveInsetsAsPaddingValues(
                            "ExperimentalNotice.insets",
                            PaddingValues(
                                start = 12.dp,
                                end = 12.dp,
                                top = 0.dp,
                                bottom = 8.dp,
                            ),
                        )
                    }
                }
        }

        object FreeTierPrivacyPolicyBanner {
            /**
             * Returns the padding for the free tier privacy policy banner.
             */
            val padding: PaddingValues
                @Composable
                get() {
                    val theme = JewelTheme.name

                    // Like the experimental notice, this is cached per theme and not scaled by
                    // font scale. The default is 12 dp at start and end with no vertical padding.
                    return remember(theme) {
                        retrieveInsetsAsPaddingValues(
                            "FreeTierPrivacyPolicyBanner.insets",
                            PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                        )
                    }
                }
        }
    }

}
