/*
 * Renders a tool call as one row holding an icon and a title, for the agent timeline. The ToolCall
 * overload works out the icon and the title text. Each overload then turns its icon form into a
 * composable lambda and hands it down, until the overload taking iconContent and titleContent lays
 * out a Row whose text cannot be selected. The collapsed flag dims the icon to 0.7 alpha and
 * switches the title colour. The singleLine flag cuts the title to one line ending in an ellipsis.
 */
package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose
import kotlin.ranges.coerceAtLeast
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.typography

@Composable
internal fun ToolIconAndTitle(
  toolCall: ComposeChunk.ToolCall<*>,
  collapsed: Boolean,
  modifier: Modifier = Modifier,
  singleLine: Boolean = false,
) {
  val response = toolCall.response
  // Keying on response as well as toolCall recomputes the text once a response appears. Any
  // exception thrown while building the text falls back to the bare tool name.
  val toolText = remember(toolCall, response) {
    try {
      getToolDisplayText(toolCall.tool, toolCall.parsedArgs, toolCall.response)
    } catch (_: Exception) {
      toolCall.tool.name
    }
  }
  val icon =
    remember(toolCall.tool) {
      // A tool with no icon of its own gets the generic tool-call icon, so this overload never
      // passes a null icon down.
      toolCall.tool.icon?.icon ?: KeyedIcon(AgentCoreIconsCompose.ToolCalls.generic)
    }

  ToolIconAndTitle(
    icon,
    toolText,
    collapsed,
    modifier,
    singleLine
  )
}

internal fun <Args : Any> getToolDisplayText(tool: Tool<Args>, args: Any, response: Response?): String {
  if (args == null) return tool.name

  return try {
    // The cast to a type parameter is unchecked at runtime. An argument of the wrong type
    // therefore throws ClassCastException only when the tool uses it, and the catch below turns
    // that into the tool name.
    @Suppress("UNCHECKED_CAST")
    val typedArgs = args as Args

    when {
      response != null -> {
        // The tool has completed, so display the display text of that tool.
        if (response.status.isError) {
          "Failed ${withLowerCaseFirstCharIfApplicable(tool.getRunningDisplayText(typedArgs))}"
        } else {
          tool.getCompletedDisplayText(typedArgs)
        }
      }
      else -> tool.getRunningDisplayText(typedArgs)
    }
  } catch (_: ClassCastException) {
    if (response?.status?.isError == true) "Failed ${tool.name}"
    else tool.name
  }
}

private fun withLowerCaseFirstCharIfApplicable(text: String): String {
  // A second character in upper case suggests an acronym, so "UI tests" stays as it is while
  // "Reading" becomes "reading". Empty text comes back empty.
  if (text.getOrNull(1)?.isUpperCase() == true) {
    return text
  }
  return text.replaceFirstChar { it.lowercaseChar() }
}

@Composable
internal fun ToolIconAndTitle(
  keyedIcon: KeyedIcon?,
  title: String,
  collapsed: Boolean,
  modifier: Modifier = Modifier,
  singleLine: Boolean = false,
) {
  // Passes singleLine before modifier, because the iconContent overload takes them positionally in
  // that order. A null icon yields null content, which also turns off the title's alignment to the
  // icon.
  ToolIconAndTitle(
    keyedIcon?.let {
      {
        KnownIcon(
          it,
          Modifier.size(16.dp).alpha(if (collapsed) 0.7f else 1f)
        )
      }
    },
    title,
    collapsed,
    singleLine,
    modifier
  )
}

@Composable
internal fun ToolIconAndTitle(
  icon: IconKey?,
  title: String,
  collapsed: Boolean,
  modifier: Modifier = Modifier,
  singleLine: Boolean = false,
) {
  // Draws the IconKey through ToolIcon, which uses the same 16dp size and collapsed alpha as the
  // KeyedIcon path.
  ToolIconAndTitle(
    icon?.let { {ToolIcon(it, collapsed)} },
    title, collapsed, singleLine, modifier
  )
}

@Composable
internal fun ToolIcon(icon: IconKey, collapsed: Boolean) {
  Icon(
    icon,
    contentDescription = null,
    modifier = Modifier.size(16.dp).alpha(if (collapsed) 0.7f else 1f)
  )
}

@VisibleForTesting
@Composable
internal fun ToolIconAndTitle(
  iconContent: (@Composable RowScope.() -> Unit)?,
  title: String,
  collapsed: Boolean,
  singleLine: Boolean,
  modifier: Modifier = Modifier,
) {
  ToolIconAndTitle(iconContent, modifier) {
    // Top padding is needed only when an icon sits beside the title.
    ToolTitle(title, collapsed, singleLine, alignToIcon = iconContent != null)
  }
}

@Composable
internal fun ToolTitle(
  title: String,
  collapsed: Boolean,
  singleLine: Boolean,
  alignToIcon: Boolean,
  modifier: Modifier = Modifier
) {
  val textStyle = JewelTheme.typography.medium
  // Collapsed titles take the tool foreground colour. With singleLine off, the title wraps with no
  // line limit.
  Text(
    title,
    modifier = if (alignToIcon) {
      val density = LocalDensity.current
      val fontSizeInDp = with(density) { textStyle.fontSize.toDp() }
      // The icon has padding at the bottom (as the icons are square, while the font is
      // shorter). So calculate how much padding there would be at the bottom, and
      // only have half that as top padding, so that it's an even amount of space on top of
      // the icon and below the icon.
      // Also, the font is slightly smaller than the height of the icon, so take off 1dp for a bit
      // of extra leeway.
      // The padding can't be less than 0, though.
      val topPadding = (8.dp - fontSizeInDp / 2 - 1.dp).coerceAtLeast(0.dp)
      // The 8dp is half the 16dp icon. A 12dp font gives 8 - 6 - 1 = 1dp of top padding; any font
      // of 14dp or more gets none.
      modifier.padding(
        top = topPadding
      )
    } else modifier,
    color = if (collapsed)
      StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
    else
      JewelTheme.globalColors.text.normal,
    overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
    maxLines = if (singleLine) 1 else Int.MAX_VALUE,
    style = textStyle
  )
}

@Composable
internal fun ToolIconAndTitle(
  iconContent: (@Composable RowScope.() -> Unit)?,
  modifier: Modifier = Modifier,
  titleContent: @Composable () -> Unit,
) {
  // DisableSelection keeps the row out of a surrounding text selection. overrideDescendants forces
  // the default pointer even over child content.
  DisableSelection {
    Row(
      modifier = modifier.pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The icon, when present, comes first, 4dp from the title, with both centred vertically.
      iconContent?.invoke(this)
      titleContent()
    }
  }
}
