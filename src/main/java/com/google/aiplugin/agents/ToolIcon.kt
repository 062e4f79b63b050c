package com.google.aiplugin.agents

import com.android.studio.ml.bot.ui.compose.KeyedIcon

/**
 * The icon that a tool or a permission shows beside its name in the chat and in approval prompts.
 */
interface ToolIcon {
  /** The image the chat draws. */
  val icon: KeyedIcon
}
