package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool

/** A piece of a bot response in the timeline. */
sealed interface ComposeChunk {
  /** A call of [tool] with [parsedArgs]; [response] is null while the call runs. */
  data class ToolCall<Args : Any>(val tool: Tool<Args>, val parsedArgs: Args, val response: Response?) : ComposeChunk
}
