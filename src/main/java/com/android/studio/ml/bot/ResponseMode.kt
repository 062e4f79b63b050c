package com.android.studio.ml.bot

import com.intellij.openapi.wm.ToolWindow

/** How the chat answers; each mode is a tab of the chat tool window, named [displayName]. */
enum class ResponseMode(val displayName: String) {
  Agent("Agent"),
}

/** The mode of the tool window's selected tab, or null when no tab of a mode is selected. */
fun ToolWindow.getCurrentSelectedResponseMode(): ResponseMode? =
  ResponseMode.entries.firstOrNull { it.displayName == contentManager.selectedContent?.displayName }
