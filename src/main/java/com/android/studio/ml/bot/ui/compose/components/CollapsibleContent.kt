package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable

/** [content], folded away while [collapsed]; it unfolds and folds with a short animation. */
@Composable
fun CollapsibleContent(collapsed: Boolean, content: @Composable () -> Unit) {
  AnimatedVisibility(!collapsed, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
    content()
  }
}
