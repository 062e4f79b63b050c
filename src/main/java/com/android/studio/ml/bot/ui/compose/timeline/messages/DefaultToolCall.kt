package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle

/** The card that holds a tool call in a bot response: a rounded border in the tool colours. */
@Composable
fun ToolCallContainer(paddingValues: PaddingValues, content: @Composable () -> Unit) {
  val tool = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool
  Box(
    Modifier.fillMaxWidth()
      .border(tool.borderWidth, tool.borderColor, RoundedCornerShape(tool.cornerSize))
      .padding(paddingValues)
  ) {
    content()
  }
}

/** A tool call that needs no approval: its card with the tool's icon and what it does or did. */
@Composable
fun DefaultToolCall(chunk: ComposeChunk.ToolCall<*>, modifier: Modifier = Modifier) {
  Box(modifier) {
    ToolCallContainer(PaddingValues(6.dp)) { ToolIconAndTitle(chunk, collapsed = true, singleLine = true) }
  }
}
