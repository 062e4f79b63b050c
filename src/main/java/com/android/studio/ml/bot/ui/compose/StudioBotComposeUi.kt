/*
 * Supplies the sizes, paddings, corner shapes, colors and one text style used by the bot's Compose
 * UI. Each value is looked up by key in the current IDE theme, and a palette fallback key or a
 * hard-coded default is used when the key is missing. Sizing values are wrapped in remember keyed
 * on JewelTheme.name, so the lookup runs once per call site until the theme changes. Colors go
 * through rememberColor, which takes a key plus dark and light fallbacks. Every property getter is
 * @Composable and must be read inside composition; only the two internal QueryBox height functions
 * can be called outside it.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.takeOrElse
import com.android.tools.adtui.compose.rememberColor
import com.android.tools.adtui.compose.retrieveColor
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDp
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

// Timeline look-and-feel values, read from the IDE theme and cached per theme name,
// falling back to built-in defaults when the theme does not define them.
/**
 * Theme values for the Studio Bot Compose UI.
 *
 * Color keys support dark/light variants via the [rememberColor] helper.
 * Sizing keys resolve from Swing `UIManager` via Jewel's bridge helpers and are
 * remembered per theme name.
 */
object StudioBotComposeUi {
  /**
   * remember is tied to its position in the composition, so each composable that reads one of
   * these getters keeps its own cached copy. Every copy is dropped and re-read when
   * JewelTheme.name changes.
   */
  object RoundedCornerBox {
    val borderWidth: Dp
      @Composable
      get() = remember(JewelTheme.name) {
        // The lookup yields Dp.Unspecified when the theme lacks the key, and takeOrElse then
        // substitutes 1.dp. A theme value of 2 passes through unchanged as 2.dp.
        retrieveIntAsDpOrUnspecified("RoundedCornerBox.borderWidth")
          .takeOrElse { 1.dp }
      }

    val cornerSize: CornerSize
      @Composable
      get() = remember(JewelTheme.name) {
        // When the theme has no cornerRadius entry, the CornerSize(4.dp) default is returned as
        // given.
        retrieveArcAsCornerSizeOrDefault("RoundedCornerBox.cornerRadius", CornerSize(4.dp))
      }

    val padding: PaddingValues
      @Composable
      get() = remember(JewelTheme.name) {
        // The single-argument PaddingValues applies 8.dp to all four sides when the insets key is
        // absent.
        retrieveInsetsAsPaddingValues("RoundedCornerBox.insets", PaddingValues(8.dp))
      }

    /**
     * The positional arguments follow the order the named calls further down spell out: theme key,
     * then dark fallback key and dark default, then light fallback key and light default.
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

  /**
   * Onboarding.Box has the same shape as RoundedCornerBox but reads its own Onboarding.Box keys.
   * It uses different palette fallbacks and wider default insets, 12.dp instead of 8.dp.
   */
  object Onboarding {
    object Box {
      /**
       * The dark and light fallbacks here are the same palette keys and defaults that
       * Colors.Links.Base and Tool.diffModified use.
       */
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
          // An unspecified result becomes 1.dp. Any width the theme supplies is used as is, with
          // no lower or upper bound applied.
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

  /**
   * Primitive UI constants of Timeline (main timeline view).
   *
   * Theme-dependent sizes and colors for the bot timeline. Each value is read by key from the
   * current IDE theme, with a hard-coded fallback.
   */
  object Timeline {
    /**
     * The timeline's base surface color. Its light fallback reuses the palette entry that
     * dividerColor also uses in light themes.
     */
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

    /**
     * With no theme override, the divider uses the same light-theme default as
     * Timeline.background. In a light theme it therefore blends with the background unless a theme
     * sets Timeline.dividerColor.
     */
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

      // The takeIf/let/elvis chain works like takeOrElse. An unspecified lookup becomes null and
      // the elvis supplies 8.dp. A specified value is rebuilt from its raw float, so a theme value
      // of 10 becomes 10.dp.
      val messageGapHeight: Dp
        @Composable
        get() =
          remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("Timeline.messageGap")
              .takeIf { it.isSpecified }
              ?.let { it.value.dp } ?: 8.dp
          }

      val chunkGapHeight: Dp
        @Composable
        get() =
          remember(JewelTheme.name) {
            // The same pattern as messageGapHeight, but keyed on Timeline.chunkGap with a 12.dp
            // fallback.
            retrieveIntAsDpOrUnspecified("Timeline.chunkGap")
              .takeIf { it.isSpecified }
              ?.let { it.value.dp } ?: 12.dp
          }

      val contentPadding: PaddingValues
        @Composable
        get() =
          remember(JewelTheme.name) {
            // When Timeline.History.padding is missing, every side of the history content gets
            // 8.dp.
            retrieveInsetsAsPaddingValues("Timeline.History.padding", PaddingValues(8.dp))
          }

      // Per-message sizing. The nested BotResponse and UserQuestion objects separate the two kinds
      // of message in the timeline.
      object Message {
        val avatarSize: Dp
          @Composable
          get() =
            remember(JewelTheme.name) {
              // The avatar falls back to 32.dp, the largest default size in this object.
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
              // Although columnPadding belongs to Message, it reads a key under BotResponse. Its
              // default is start 12.dp and top, end and bottom 8.dp each.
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
                // Bot response insets default to 8.dp on three sides and 14.dp at the bottom.
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.BotResponse.insets",
                  PaddingValues(top = 8.dp, bottom = 14.dp, start = 8.dp, end = 8.dp),
                )
              }

          val cornerRadius: CornerSize
            @Composable
            get() =
              remember(JewelTheme.name) {
                // A 20.dp default gives bot responses much rounder corners than the 8.dp citation
                // and file-usage blocks nested inside them.
                retrieveArcAsCornerSizeOrDefault(
                  "Timeline.Message.BotResponse.cornerRadius",
                  CornerSize(20.dp),
                )
              }

          /**
           * Citations and FileUsage share the same fallback palette keys and defaults for their
           * background, and both use 8.dp corners. Without theme overrides the two blocks look
           * alike.
           */
          object Citations {

            val background: Color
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
                // Named arguments make the key and default explicit. When the key is absent, the
                // default gives 8.dp on every side.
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

            /**
             * FileUsage has no padding entry, unlike Citations, so whoever lays it out picks its
             * own spacing.
             */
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
             * The muted text color for tool sections. The dark and light fallbacks are different
             * Gray palette steps.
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

            /**
             * The fallbacks match CodeChunk.borderColor and FloatingActionBar.borderColor, so all
             * three borders look the same unless the theme sets their own keys.
             */
            val borderColor: Color
              @Composable
              get() = rememberColor(
                key = "Timeline.Message.BotResponse.Tool.borderColor",
                darkFallbackKey = "ColorPalette.Gray5",
                darkDefault = Color(0xFF4E5157),
                lightFallbackKey = "ColorPalette.Gray9",
                lightDefault = Color(0xFFC9CCD6),
              )

            /**
             * This is a plain Dp from the int lookup rather than a CornerSize from the arc lookup,
             * so it fits wherever a Dp is expected. It falls back to 6.dp when the theme is
             * silent.
             */
            val cornerSize: Dp
              @Composable
              get() = remember(JewelTheme.name) {
                retrieveIntAsDpOrUnspecified(
                  key = "Timeline.Message.BotResponse.Tool.cornerSize",
                ).takeOrElse { 6.dp }
              }

            val borderWidth: Dp
              @Composable
              get() = remember(JewelTheme.name) {
                retrieveIntAsDpOrUnspecified(
                  key = "Timeline.Message.BotResponse.Tool.borderWidth",
                ).takeOrElse { 1.dp }
              }

            /** Diff added color (green). */
            val diffPlus: Color
              /**
               * Uses the Green8 palette key in dark themes and Green4 in light themes, each with
               * its own built-in default.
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
              /**
               * The Red counterpart of diffPlus, with the same step numbers in each theme: 8 for
               * dark and 4 for light.
               */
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
              /**
               * These are the same Blue8/Blue4 fallback keys and defaults as Colors.Links.Base, so
               * a modified-lines count takes the link color by default.
               */
              @Composable
              get() = rememberColor(
                key = "Timeline.Message.BotResponse.Tool.diffModified",
                darkFallbackKey = "ColorPalette.Blue8",
                darkDefault = Color(0xFF548AF7),
                lightFallbackKey = "ColorPalette.Blue4",
                lightDefault = Color(0xFF3574F0),
              )
          }

          /**
           * The types of CodeChunk's properties are inferred from what they return: PaddingValues,
           * CornerSize, Color, Dp and Color, in that order.
           */
          object CodeChunk {
            val padding
              @Composable
              get() =
                remember(JewelTheme.name) {
                  // The two-argument PaddingValues is the horizontal/vertical form: 6.dp at start
                  // and end, and 4.dp at top and bottom.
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

            /**
             * Positional arguments in rememberColor's key, dark fallback, dark default, light
             * fallback, light default order. They match Tool.borderColor's fallbacks.
             */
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
                  retrieveIntAsDpOrUnspecified("Timeline.Message.BotResponse.CodeChunk.borderWidth")
                    .takeOrElse { 1.dp }
                }

            /**
             * The fallbacks match BotResponse.background, so a code chunk blends into its response
             * bubble unless the theme sets the CodeChunk key.
             */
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

        object UserQuestion {

          /**
           * The insets are read from a UserQuery key although the object is named UserQuestion.
           * The default is 8.dp horizontally and 4.dp vertically.
           */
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
           * This uses the same key, fallbacks and defaults as QueryBox.chipColor, so chips in a
           * sent question and in the query bar resolve from one theme entry.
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
                // Only start is given, so the other three sides default to 0.dp when the key is
                // missing.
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
                // The default matches BotResponse.cornerRadius, so both kinds of message get 20.dp
                // corners out of the box.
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
                  // The width is read from the UserQuery-level key rather than one under
                  // FloatingActionBar. An unspecified value becomes 1.dp.
                  retrieveIntAsDpOrUnspecified("Timeline.Message.UserQuery.borderWidth")
                    .takeOrElse { 1.dp }
                }

            val padding
              @Composable
              get() =
                remember(JewelTheme.name) {
                  // A thin 2.dp inset on every side keeps the action bar compact.
                  retrieveInsetsAsPaddingValues(
                    "Timeline.Message.UserQuery.FloatingActionBar.insets",
                    PaddingValues(2.dp),
                  )
                }
          }
        }
      }
    }

    /**
     * EmptyState holds the styling for the sample queries shown when the timeline has no messages.
     * One variant is for chat samples and one for agent-mode samples.
     */
    object EmptyState {
      /**
       * Apart from samplesGapHeight, every key here lives under Timeline.LinkLabel.
       */
      object SampleChatQuery {
        // Theme values are cached until the theme name changes.
        val samplesGapHeight: Dp
          @Composable
          get() {
            // The block body with return behaves the same as the expression-bodied getters above.
            // The value is cached until the theme name changes.
            return remember(JewelTheme.name) {
              retrieveIntAsDpOrUnspecified("Timeline.EmptyState.samplesGapHeight")
                .takeOrElse { 8.dp }
            }
          }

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
         * The state is chosen from the ButtonState and cached under the keys state and theme name.
         * isDark is not a key, so passing a different isDark while state and theme stay the same
         * keeps the earlier color. Each new key pair creates a fresh State.
         */
        @Composable
        fun backgroundFor(
          state: ButtonState,
          isDark: Boolean = JewelTheme.isDark,
        ): State<Color> = remember(state, JewelTheme.name) {
          mutableStateOf(
            when {
              // Pressed is tested before hovered, so a button that is both pressed and hovered
              // gets the pressed color. The third argument is the default, picked by isDark like
              // the fallback key.
              state.isPressed -> retrieveColor(key = "Timeline.LinkLabel.backgroundPressed", fallbackKey =  if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray10", if (isDark) Color(0xFF4E5157) else Color(0xFFD3D5DB)) // rgb: 78,81,87 : 211,213,219
              // Only reached when the button is not pressed. In a dark theme a hovered button
              // falls back to Gray4 before the built-in default.
              state.isHovered -> retrieveColor(key = "Timeline.LinkLabel.backgroundHovered", fallbackKey =  if (isDark) "ColorPalette.Gray4" else "ColorPalette.Gray11", if (isDark) Color(0xFF43454A) else Color(0xFFDFE1E5)) // rgb: 67,69,74 : 223,225,229
              else -> retrieveColor(key = "Timeline.LinkLabel.backgroundNormal", fallbackKey =  if (isDark) "ColorPalette.Gray3" else "ColorPalette.Gray12", if (isDark) Color(0xFF393B40) else Color(0xFFEBECF0)) // rgb: 57,59,64 : 235,236,240
            }
          )
        }

        /**
         * Only isEnabled affects the content color. Hovering or pressing an enabled button leaves
         * its text color at foregroundNormal.
         */
        @Composable
        fun contentFor(
          state: ButtonState,
          isDark: Boolean = JewelTheme.isDark,
        ): State<Color> = remember(state, JewelTheme.name) {
          mutableStateOf(
            when {
              // The disabled fallback key is Gray8 in both themes; only the built-in default
              // changes with isDark.
              !state.isEnabled -> retrieveColor(key = "Timeline.LinkLabel.foregroundDisabled", fallbackKey = "ColorPalette.Gray8", if (isDark) Color(0xFF868A91) else Color(0xFFA8ADBD)) // rgb: 134,138,145 : 168,173,189
              else ->  retrieveColor(key = "Timeline.LinkLabel.foregroundNormal", fallbackKey = if (isDark) "ColorPalette.Gray12" else "ColorPalette.Gray1", if (isDark) Color(0xFFDFE1E5) else Color(0xFF000000)) // rgb: 223,225,229 : 0,0,0
            }
          )
        }

        /**
         * For the border, pressed and hovered share one color, and the enabled flag is never
         * consulted.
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

      /**
       * Here JewelTheme.name.let { remember(it) } is the same as remember(JewelTheme.name). The
       * property types are inferred as CornerSize, Dp and PaddingValues.
       */
      object SampleAgentQuery {
        val cornerSize @Composable get() = JewelTheme.name.let {
          remember(it) {
            retrieveArcAsCornerSizeOrDefault("Timeline.LinkLabel.AgentMode.cornerRadius", CornerSize(6.dp))
          }
        }

        val borderWidth @Composable get() = JewelTheme.name.let {
          remember(it) {
            retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.AgentMode.borderWidth").takeOrElse { 1.dp }
          }
        }

        val padding @Composable get() = JewelTheme.name.let {
          remember(it) {
            retrieveInsetsAsPaddingValues("Timeline.LinkLabel.AgentMode.insets", PaddingValues(12.dp, 8.dp))
          }
        }

        /**
         * The order of checks sets priority. Disabled wins over pressed, pressed over hovered, and
         * hovered over normal. A disabled button that is also hovered gets backgroundDisabled.
         */
        @Composable
        fun backgroundFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> = JewelTheme.name.let {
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
                // The pressed state uses a Purple step next to the hovered one, Purple3 against
                // Purple2 in dark themes, so pressing darkens the hover tint slightly.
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

    // Query bar sizes, paddings, corner shape and colours, read from the theme with fallbacks.
    object QueryBox {
      /**
       * The four-argument form is start 12.dp, top 0.dp, end 12.dp and bottom 6.dp.
       */
      val padding @Composable get() = JewelTheme.name.let {
        remember(it) { retrieveInsetsAsPaddingValues("QueryBar.insets", PaddingValues(12.dp, 0.dp, 12.dp, 6.dp)) }
      }

      val minTextAreaHeight @Composable get() = JewelTheme.name.let {
        // The composable getter caches the result of the internal function per theme name. The
        // function itself reads the theme again on every call.
        remember(it) { minTextAreaHeight() }
      }

      // Reads the theme value directly, outside of composition.
      @VisibleForTesting
      internal fun minTextAreaHeight() =
        retrieveIntAsDpOrUnspecified("QueryBar.minTextAreaHeight").takeOrElse { 50.dp }

      val maxTextAreaHeight @Composable get() = JewelTheme.name.let {
        // Mirrors minTextAreaHeight. The internal function's fallback is 200.dp when the theme is
        // silent.
        remember(it) { maxTextAreaHeight() }
      }

      // Reads the theme value directly, outside of composition.
      @VisibleForTesting
      internal fun maxTextAreaHeight() =
        retrieveIntAsDpOrUnspecified("QueryBar.maxTextAreaHeight").takeOrElse { 200.dp }

      val borderWidth @Composable get() = JewelTheme.name.let {
        remember(it) { retrieveIntAsDpOrUnspecified("QueryBar.borderWidth").takeOrElse { 1.dp } }
      }

      /**
       * Pins the JVM name of the getter to getTextToolbarGapHeight. The following QueryBox
       * properties do the same for their own getters.
       */
      @get:JvmName("getTextToolbarGapHeight")
      val textToolbarGapHeight: Dp
        @Composable get() {
          return remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("QueryBar.textToolbarGapHeight").takeOrElse { 4.dp }
          }
        }

      @get:JvmName("getCornerSize")
      val cornerSize: CornerSize
        @Composable
        get() {
          return remember(JewelTheme.name) {
            retrieveArcAsCornerSizeOrDefault("QueryBar.cornerRadius", CornerSize(4.dp))
          }
        }

      @get:JvmName("getBackground")
      val background: Color
        /**
         * This uses the same fallback keys and defaults as BotResponse.background and
         * CodeChunk.backgroundColor.
         */
        @Composable // 0xFF1E1F22 : 0xFFFFFFFF
        get() = rememberColor("QueryBar.background", "ColorPalette.Gray1", Color(0xFF1E1F22), "ColorPalette.Gray14", Color(0xFFFFFFFF))
      @get:JvmName("getBorderColor")
      val borderColor: Color
        @Composable // 0xFF393B40 : 0xFFDFE1E5
        get() = rememberColor("QueryBar.borderColor", "ColorPalette.Gray3", Color(0xFF393B40), "ColorPalette.Gray11", Color(0xFFDFE1E5))
      @get:JvmName("getChipColor")
      val chipColor: Color
        @Composable // 0xFF43454A : 0xFFDFE1E5
        get() = rememberColor("QueryBar.pillColor", "ColorPalette.Gray4", Color(0xFF43454A), "ColorPalette.Gray11", Color(0xFFDFE1E5))
      @get:JvmName("getChipColorHover")
      val chipColorHover: Color
        /**
         * The hovered chip uses a different palette step from the resting chipColor, and the
         * pressed chip below uses yet another.
         */
        @Composable // 0xFF393B40 : 0xFFD3D5DB
        get() = rememberColor("QueryBar.pillColor.hovered", "ColorPalette.Gray3", Color(0xFF393B40), "ColorPalette.Gray10", Color(0xFFD3D5DB))
      @get:JvmName("getChipColorPressed")
      val chipColorPressed: Color
        @Composable // 0xFF2B2D30 : 0xFFC9CCD6
        get() = rememberColor("QueryBar.pillColor.pressed", "ColorPalette.Gray2", Color(0xFF2B2D30), "ColorPalette.Gray9", Color(0xFFC9CCD6))
      @get:JvmName("getCompletionPopupMaxWidth")
      val completionPopupMaxWidth: Dp
        @Composable get() {
          return remember(JewelTheme.name) {
            // The lookup chain tries QueryBar.CompletionPopup.maxWidth first, then
            // QueryBar.CompletionPopup.width, and only then 750.dp. For example, a theme that sets
            // only width = 600 yields 600.dp.
            retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.maxWidth")
                .takeOrElse { retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.width") }.takeOrElse { 750.dp }
          }
        }
      @get:JvmName("getCompletionPopupMinWidth")
      val completionPopupMinWidth: Dp
        @Composable get() {
          return remember(JewelTheme.name) {
            // With no theme value the minimum is 250.dp, a third of the 750.dp default maximum.
            retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.minWidth").takeOrElse { 250.dp }
          }
        }
      @get:JvmName("getMultilineLinePadding")
      val multilineLinePadding: Dp
        @Composable get() {
          return remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("QueryBar.multilineLinePadding").takeOrElse { 8.dp }
          }
        }
      @get:JvmName("getInlineChipVerticalPadding")
      val inlineChipVerticalPadding: Dp
        @Composable get() {
          return remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.verticalPadding").takeOrElse { 2.dp }
          }
        }
      @get:JvmName("getInlineChipHorizontalPadding")
      val inlineChipHorizontalPadding: Dp
        @Composable get() {
          return remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.horizontalPadding").takeOrElse { 4.dp }
          }
        }

      /** Returns the size of the icon within an inline chip, scaled by the font scale. */
      val inlineChipIconSize: Dp
        @Composable
        get() {
          // fontScale is read outside remember and used as a key, so changing the font size
          // re-evaluates the size as well as changing the theme does.
          val fontScale = LocalDensity.current.fontScale
          val theme = JewelTheme.name

          return remember(theme, fontScale) {
            val size = retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.iconSize")
              .takeOrElse { 16.dp }

            // The theme value is scaled on top of its dp size. With the 16.dp default and a
            // fontScale of 1.5, the icon is 24.dp.
            size * fontScale
          }
        }

      /** Returns the spacing between the elements of an inline chip, scaled by the font scale. */
      val inlineChipElementSpacing: Dp
        @Composable
        get() {
          val fontScale = LocalDensity.current.fontScale
          val theme = JewelTheme.name

          return remember(theme, fontScale) {
            val spacing = retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.elementSpacing")
              .takeOrElse { 4.dp }

            // The same scaling applies here. The 4.dp default at fontScale 1.25 gives 5.dp.
            spacing * fontScale
          }
        }

      /** Background for drop overlay. */
      val dropOverlayBackgroundColor: Color
        /**
         * The drop-overlay colors are Blue palette fallbacks for each theme.
         */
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
        /**
         * Both themes fall back to the same Blue5 palette key; only the built-in defaults differ.
         */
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

      /**
       * Although it is nested under QueryBox, StopButton reads Timeline.StopButton keys.
       * background and border share the same fallbacks, so the border matches the background
       * unless a theme sets Timeline.StopButton.border.
       */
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
          // The hovered background moves one palette step from the resting background: Red3
          // instead of Red2 in dark themes, Red9 instead of Red10 in light themes.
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
          // The theme name is captured in a local and passed as the remember key, which behaves
          // the same as keying on JewelTheme.name directly.
          val theme = JewelTheme.name

          return remember(theme) {
            // The default is 12.dp at start and end, nothing on top, and 8.dp below.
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

          return remember(theme) {
            // The horizontal/vertical form gives 12.dp at start and end and 0.dp at top and
            // bottom.
            retrieveInsetsAsPaddingValues(
              "FreeTierPrivacyPolicyBanner.insets",
              PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            )
          }
        }
    }

    /**
     * Thinker's background uses the same fallbacks as BotResponse.background.
     */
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
            // Only the horizontal sides are given, so the default is 20.dp at start and end and
            // 0.dp at top and bottom.
            retrieveInsetsAsPaddingValues(
              key = "Timeline.Thinker.outerPadding",
              default = PaddingValues(horizontal = 20.dp),
            )
          }

      val innerPadding
        @Composable get() =
          remember(JewelTheme.name) {
            // In start/top/end/bottom order: 8.dp at start and 6.dp on the other three sides.
            retrieveInsetsAsPaddingValues(
              key = "Timeline.Thinker.innerPadding",
              default = PaddingValues(8.dp, 6.dp, 6.dp, 6.dp),
            )
          }

      val cornerRadius
        @Composable get() =
          remember(JewelTheme.name) {
            // retrieveIntAsDp takes the default directly instead of using the OrUnspecified plus
            // takeOrElse pattern. It yields a Dp, not a CornerSize.
            retrieveIntAsDp(key = "Timeline.Thinker.cornerRadius", default = 8.dp)
          }
    }

    /**
     * This reads ScrollButton keys. The border and background fallbacks equal those of
     * RoundedCornerBox.border and RoundedCornerBox.background.
     */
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

      /**
       * The pressed and hovered backgrounds use different palette steps from each other and from
       * the resting background.
       */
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

  /**
   * The dialog colors fall back to Gray palette entries in both themes.
   */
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

  /** Text styles of the bot's own list headers and labels. */
  object Typography {
    /** A list header: the theme's default text, semi-bold. */
    val listHeaderStyle: TextStyle
      /**
       * This is not remembered: each read copies the theme's default text style and only overrides
       * the weight to SemiBold.
       */
      @Composable
      get() = JewelTheme.defaultTextStyle.copy(fontWeight = FontWeight.SemiBold)
  }

  object Colors {
    object Links {
      /** The resting colour of a link, which also marks section headers. */
      val Base: Color
        /**
         * This uses the same Blue8/Blue4 fallback keys and defaults as Onboarding.Box.border and
         * Tool.diffModified.
         */
        @Composable
        get() = rememberColor(
          "Link.activeForeground",
          "ColorPalette.Blue8", Color(0xFF548AF7),
          "ColorPalette.Blue4", Color(0xFF3574F0),
        )
    }
  }
}
