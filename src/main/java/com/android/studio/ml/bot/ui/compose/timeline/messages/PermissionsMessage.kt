/*
 * Building blocks for the permission panel: a rounded frame for a group of toggle buttons, a
 * single-line outlined button, and a permission entry. An entry shows an icon and a name on one
 * row, with its notes below as pill-shaped chips. Each chip's fill depends on isNegative and on
 * whether the theme is dark. ToolIcon draws an agent tool's icon through KnownIcon, so the size
 * comes from the modifier or KnownIcon's default.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography
import com.google.aiplugin.agents.ToolIcon as AgentToolIcon

/** Groups a section's toggle buttons in one rounded frame. */
@Composable
fun ComposeSectionToggleButtonStyle(content: @Composable () -> Unit) {
  // Uses the same border width, colour and corners as the tool-call card in ToolCallContainer.
  val tool = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool
  // Only a border and 4dp of horizontal padding; there is no fill and no vertical padding.
  Box(Modifier.border(tool.borderWidth, tool.borderColor, RoundedCornerShape(tool.cornerSize)).padding(horizontal = 4.dp)) {
    content()
  }
}

/** A one-line outlined button. */
@Composable
fun ComposeOutlineButton(text: String, onClick: () -> Unit) {
  // One line keeps a long label from wrapping and making the button taller than its neighbours.
  OutlinedButton(onClick = onClick) { Text(text, maxLines = 1) }
}

/** A short note on a permission; [isNegative] marks a consequence the user should weigh. */
data class ComposeStatusChip(val text: String, val isNegative: Boolean)

/** One permission that a prompt asks for: its icon and name, then its notes as chips. */
@Composable
fun ComposePermissionsMessage(permission: String, icon: @Composable () -> Unit, chips: List<ComposeStatusChip>) {
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    // Centring keeps the icon in line with the text when their heights differ.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
      icon()
      Text(permission)
    }
    // Chips that do not fit on one line wrap onto the next, with 4dp between them in both
    // directions.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
      chips.forEach { chip ->
        val dark = JewelTheme.isDark
        // Four fills in all: one pair for negative chips and one for the rest, each with a dark
        // and a light variant.
        val tint = when {
          chip.isNegative -> if (dark) Color(0xFF5E3838) else Color(0xFFFAD4D8)
          else -> if (dark) Color(0xFF375239) else Color(0xFFD6EDD7)
        }
        // The background comes before the padding, so the pill fill also covers the padding around
        // the text.
        Text(
          chip.text,
          Modifier.background(tint, CircleShape).padding(horizontal = 8.dp, vertical = 2.dp),
          style = JewelTheme.typography.medium,
        )
      }
    }
  }
}

/** The icon of a permission group. */
@Composable
fun ToolIcon(icon: AgentToolIcon, modifier: Modifier = Modifier) {
  KnownIcon(icon.icon, modifier)
}
