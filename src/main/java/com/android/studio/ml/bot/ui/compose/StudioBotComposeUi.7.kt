package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

object StudioBotComposeUi {

  object Timeline {

    // Query bar sizes, paddings, corner shape and colours, read from the theme with fallbacks.
    object QueryBox {

      /**
       * Pins the JVM getter name so Java callers keep a stable accessor.
       */
      @get:JvmName("getTextToolbarGapHeight")
      val textToolbarGapHeight: Dp
        @Composable get() {
          // Keyed on the theme name so the value is read again after a theme switch and not on
          // every recomposition.
          return remember(JewelTheme.name) {
            // An unset key comes back as Dp.Unspecified, which takeOrElse swaps for the 4.dp
            // default.
            retrieveIntAsDpOrUnspecified("QueryBar.textToolbarGapHeight").takeOrElse { 4.dp }
          }
        }

      @get:JvmName("getCornerSize")
      val cornerSize: CornerSize
        @Composable
        get() {
          return remember(JewelTheme.name) {
            // Unlike the Dp lookups, this helper takes its fallback directly, so no takeOrElse is
            // needed here.
            retrieveArcAsCornerSizeOrDefault("QueryBar.cornerRadius", CornerSize(4.dp))
          }
        }

      @get:JvmName("getBackground")
      val background: Color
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
            // Lookup order is maxWidth, then the older width key, then 750.dp, so a theme that
            // only sets width still caps the popup.
            retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.maxWidth")
                .takeOrElse { retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.width") }.takeOrElse { 750.dp }
          }
        }
      @get:JvmName("getCompletionPopupMinWidth")
      val completionPopupMinWidth: Dp
        /**
         * The 250.dp floor pairs with the maximum above; a theme minWidth larger than that maximum
         * is passed through unchanged.
         */
        @Composable get() {
          return remember(JewelTheme.name) {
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
    }
  }

}
