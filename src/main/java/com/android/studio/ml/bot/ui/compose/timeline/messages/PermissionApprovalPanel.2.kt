package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest

// Lays out the boolean approval choice: the allow checkboxes, the row of option buttons and
// the extra management row.
@Composable
fun BooleanChoiceWithOptionsLayout(
  options: List<PermissionRequest.ApprovalOption>,
  allowOption: PermissionRequest.ApprovalOption,
  onChoice: (PermissionDecision) -> Unit,
  managePermissionsRow: @Composable () -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
    // Checkboxes come from allowOption alone, not from the options list, and are indented 12.dp
    // relative to the buttons.
    Box(modifier = Modifier.padding(start = 12.dp)) { OptionCheckboxes(allowOption) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      // One button per option, in list order, each reporting its decision through onChoice. An
      // empty list leaves the row empty.
      options.forEach { option -> OptionButton(option, onChoice) }
    }
    // Always placed last, below the buttons.
    managePermissionsRow()
  }
}
