package com.android.studio.ml.bot.agents.tools.execute

import com.jediterm.core.typeahead.TypeAheadTerminalModel

/** Type-ahead is off: the terminal only shows what the program echoes. */
object NoOpTypeAheadTerminalModel : TypeAheadTerminalModel
