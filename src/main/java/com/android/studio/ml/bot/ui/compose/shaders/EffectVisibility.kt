package com.android.studio.ml.bot.ui.compose.shaders

/** Whether a visual effect (an animated border, say) is shown. */
enum class EffectVisibility {
  Visible,
  Hidden,
}
