package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import com.google.aiplugin.agents.permissions.PermissionRequest
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.Text

/**
 * Checkbox rows follow the option's enabled state, so a disabled option shows them greyed out
 * rather than hidden.
 */
@Composable
private fun OptionCheckboxes(option: PermissionRequest.ApprovalOption) {
  val optionEnabled by option.enabled.collectAsState()
  // No checkboxes means nothing is emitted, not even an empty column.
  if (option.checkboxes.isNotEmpty()) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      option.checkboxes.forEach { checkbox ->
        val checked by checkbox.checked.collectAsState()
        // Toggling writes back into the same checked state this row observes.
        CheckboxRow(
          checked = checked,
          onCheckedChange = { checkbox.checked.value = it },
          enabled = optionEnabled,
        ) {
          if (checkbox.markdown) {
            Markdown(markdown = checkbox.label, enabled = optionEnabled)
          } else {
            Text(checkbox.label)
          }
        }
      }
    }
  }
}
