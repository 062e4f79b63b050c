package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.jediterm.terminal.TerminalDisplay

/** The terminal's view in Compose: a composable that reads [contentVersion] redraws on change. */
class ComposeTerminalDisplay : TerminalDisplay {
  var contentVersion by mutableIntStateOf(0)
    private set

  /** Asks the view to draw the buffer again. */
  fun invalidateContent() {
    contentVersion++
  }
}
