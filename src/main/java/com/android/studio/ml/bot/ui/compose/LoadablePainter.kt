package com.android.studio.ml.bot.ui.compose

import androidx.compose.ui.graphics.painter.Painter

/** An image that is loaded in the background: still loading, loaded, or failed. */
sealed interface LoadablePainter {
  data object Loading : LoadablePainter

  class Loaded(val painter: Painter) : LoadablePainter

  data object Failed : LoadablePainter
}
