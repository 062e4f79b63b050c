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

/**
 * Theme values for the Studio Bot Compose UI.
 *
 * Color keys support dark/light variants via the [rememberColor] helper.
 * Sizing keys resolve from Swing `UIManager` via Jewel's bridge helpers and are
 * remembered per theme name.
 */
object StudioBotComposeUi {

    object Timeline {

        object History {

            object Message {

                object BotResponse {

                    object Citations {

                        val background: Color
                            /**
                             * The Citations and FileUsage backgrounds use the same fallbacks and
                             * defaults but separate keys, so a theme can style them apart.
                             * Changing one fallback does not change the other.
                             */
                            @Composable
                            get() = rememberColor(
                                key = "Timeline.Message.BotResponse.Citations.background",
                                darkFallbackKey = "ColorPalette.Gray2",
                                darkDefault = Color(0xFF2B2D30),
                                lightFallbackKey = "ColorPalette.Gray13",
                                lightDefault = Color(0xFFF7F8FA),
                            )

                        val innerPadding: PaddingValues
                            @Composable
                            get() = remember(JewelTheme.name) {
                                retrieveInsetsAsPaddingValues(
                                    key = "Timeline.Message.BotResponse.Citations.insets",
                                    default = PaddingValues(8.dp),
                                )
                            }

                        val cornerRadius: CornerSize
                            @Composable
                            get() = remember(JewelTheme.name) {
                                retrieveArcAsCornerSizeOrDefault(
                                    key = "Timeline.Message.BotResponse.Citations.cornerRadius",
                                    default = CornerSize(8.dp),
                                )
                            }
                    }

                    object FileUsage {

                        val background: Color
                            @Composable
                            get() = rememberColor(
                                key = "Timeline.Message.BotResponse.FileUsage.background",
                                darkFallbackKey = "ColorPalette.Gray2",
                                darkDefault = Color(0xFF2B2D30),
                                lightFallbackKey = "ColorPalette.Gray13",
                                lightDefault = Color(0xFFF7F8FA),
                            )

                        val cornerRadius: CornerSize
                            @Composable
                            get() = remember(JewelTheme.name) {
                                retrieveArcAsCornerSizeOrDefault(
                                    key = "Timeline.Message.BotResponse.FileUsage.cornerRadius",
                                    default = CornerSize(8.dp),
                                )
                            }
                    }

                    /** Tool section with border, rounded corners, and diff stat colors. */
                    object Tool {
                        /**
                         * The dark and light variants take different palette keys and default
                         * colors. Keep each pair matched to its theme when changing one.
                         */
                        val foregroundColor: Color
                            @Composable
                            get() = rememberColor(
                                key = "Timeline.Message.BotResponse.Tool.foregroundColor",
                                darkFallbackKey = "ColorPalette.Gray9",
                                darkDefault = Color(0xFF9DA0A8),
                                lightFallbackKey = "ColorPalette.Gray6",
                                lightDefault = Color(0xFF6C707E),
                            )

                        val borderColor: Color
                            @Composable
                            get() = rememberColor(
                                key = "Timeline.Message.BotResponse.Tool.borderColor",
                                darkFallbackKey = "ColorPalette.Gray5",
                                darkDefault = Color(0xFF4E5157),
                                lightFallbackKey = "ColorPalette.Gray9",
                                lightDefault = Color(0xFFC9CCD6),
                            )

                        val cornerSize: Dp
                            @Composable
                            get() = remember(JewelTheme.name) {
                                // retrieveIntAsDpOrUnspecified yields Dp.Unspecified when the key
                                // gives no int, and takeOrElse replaces that with 6.dp, so callers
                                // always get a specified size. A 0 from the key is specified and
                                // is kept.
                                retrieveIntAsDpOrUnspecified(
                                    key = "Timeline.Message.BotResponse.Tool.cornerSize",
                                ).takeOrElse { 6.dp }
                            }

                        val borderWidth: Dp
                            @Composable
                            get() = remember(JewelTheme.name) {
                                // A missing key falls back to 1.dp here, while an explicit 0 from
                                // UIManager is kept and draws no border.
                                retrieveIntAsDpOrUnspecified(
                                    key = "Timeline.Message.BotResponse.Tool.borderWidth",
                                ).takeOrElse { 1.dp }
                            }

                        /** Diff added color (green). */
                        val diffPlus: Color
                            /**
                             * The diff colors also vary by theme, so added, removed and modified
                             * lines stay told apart in both dark and light.
                             */
                            @Composable
                            get() = rememberColor(
                                key = "Timeline.Message.BotResponse.Tool.diffPlus",
                                darkFallbackKey = "ColorPalette.Green8",
                                darkDefault = Color(0xFF73BD79),
                                lightFallbackKey = "ColorPalette.Green4",
                                lightDefault = Color(0xFF208A3C),
                            )

                        /** Diff removed color (red). */
                        val diffMinus: Color
                            @Composable
                            get() = rememberColor(
                                key = "Timeline.Message.BotResponse.Tool.diffMinus",
                                darkFallbackKey = "ColorPalette.Red8",
                                darkDefault = Color(0xFFE37774),
                                lightFallbackKey = "ColorPalette.Red4",
                                lightDefault = Color(0xFFDB3B4B),
                            )

                        /** Diff modified color (blue). */
                        val diffModified: Color
                            @Composable
                            get() = rememberColor(
                                key = "Timeline.Message.BotResponse.Tool.diffModified",
                                darkFallbackKey = "ColorPalette.Blue8",
                                darkDefault = Color(0xFF548AF7),
                                lightFallbackKey = "ColorPalette.Blue4",
                                lightDefault = Color(0xFF3574F0),
                            )
                    }
                }
            }
        }
    }
}
