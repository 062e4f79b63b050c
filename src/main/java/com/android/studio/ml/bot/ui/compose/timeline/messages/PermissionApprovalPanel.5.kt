package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest
import org.jetbrains.jewel.ui.component.Link

// Shows the first three options directly; any further options sit behind a collapsible link.
@Composable
private fun SimplePermissionLayout(
  options: List<PermissionRequest.ApprovalOption>,
  onChoice: (PermissionDecision) -> Unit,
  managePermissionsRow: @Composable () -> Unit,
) {
  // With five options, three show here and two go behind the link; with three or fewer, the drop
  // is empty and no link appears.
  val mainOptions = options.take(3)
  val extraOptions = options.drop(3)

  Column(
    horizontalAlignment = Alignment.Start,
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      mainOptions.forEach { option -> OptionButton(option, onChoice) }
    }

    if (extraOptions.isNotEmpty()) {
      // Remembered only while extras exist, so if they disappear and return, the panel starts
      // collapsed again.
      var collapsed by remember { mutableStateOf(true) }
      Link(
        text = if (collapsed) "More options" else "Fewer options",
        onClick = { collapsed = !collapsed },
        modifier = Modifier.padding(horizontal = 8.dp),
      )

      CollapsibleContent(collapsed) {
        Column(
          horizontalAlignment = Alignment.Start,
          verticalArrangement = Arrangement.spacedBy(8.dp),
          modifier = Modifier.padding(start = 8.dp, top = 8.dp),
        ) {
          // If any extra option has checkboxes, the extras are stacked one per line in the column
          // instead of wrapping in a row; the all-simple case keeps the wrapping layout.
          val allExtrasAreSimple = extraOptions.none { it.checkboxes.isNotEmpty() }
          if (allExtrasAreSimple) {
            FlowRow(
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
              extraOptions.forEach { option -> OptionButton(option, onChoice) }
            }
          } else {
            extraOptions.forEach { option -> OptionButton(option, onChoice) }
          }
        }
      }
    }

    // Always last, below the extras.
    managePermissionsRow()
  }
}
