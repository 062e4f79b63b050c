package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import org.jetbrains.jewel.ui.component.Icon

/** Draws [icon], 16dp unless [modifier] sizes it; it is decoration, so it has no description. */
@Composable
fun KnownIcon(icon: KeyedIcon, modifier: Modifier = Modifier) {
  Icon(icon.key, contentDescription = null, modifier = modifier)
}
