package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// Draws one permission approval option as a button, with its label and an optional hint tooltip.
@Composable
private fun OptionButton(
  option: PermissionRequest.ApprovalOption,
  onChoice: (PermissionDecision) -> Unit,
) {
  val text = option.label
  val isDefault = option.default
  val hint = option.hint
  // Collected as state so the button recomposes and updates its enabled look whenever the option's
  // enabled flow emits.
  val enabled by option.enabled.collectAsState()
  // The option's own handler turns the click into a decision, which is then passed to onChoice.
  val onClick = {
    val decision = option.handle(option)
    onChoice(decision)
  }

  // Shared by both button styles so labels render the same either way.
  val labelContent = @Composable {
    if (option.markdown) {
      if (enabled) {
        Markdown(text)
      } else {
        // A disabled markdown option is shown with a leading checkmark.
        Row {
          Icon(key = AllIconsKeys.General.GreenCheckmark, contentDescription = "")
          Markdown(text, enabled = false)
        }
      }
    } else {
      // Plain labels stay on one line.
      Text(text = text, maxLines = 1)
    }
  }
  val buttonContent = @Composable {
    if (isDefault) {
      DefaultButton(
        enabled = enabled,
        onClick = onClick,
      ) {
        labelContent()
      }
    } else {
      OutlinedButton(
        enabled = enabled,
        onClick = onClick,
      ) {
        labelContent()
      }
    }
  }

  // An empty hint gets no tooltip wrapper.
  if (hint.isNotEmpty()) {
    Tooltip(
      tooltip = {
        Text(hint)
      },
      content = {
        buttonContent()
      }
    )
  } else {
    buttonContent()
  }
}
