package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField

@Composable
private fun RadioLikePermissionLayout(
  options: List<PermissionRequest.ApprovalOption>,
  onChoice: (PermissionDecision) -> Unit,
  managePermissionsRow: @Composable () -> Unit
) {
  // The first option starts out selected.
  var selectedIndex by remember { mutableIntStateOf(0) }

  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // selectableGroup plus Role.RadioButton on each row lets accessibility services treat the rows
    // as one radio group.
    Column(
      modifier = Modifier.selectableGroup(),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start
    ) {
      options.forEachIndexed { index, option ->
        val isSelected = selectedIndex == index
        // An option's checkboxes render directly beneath its row, but only while that row is selected.
        Column(
          verticalArrangement = Arrangement.spacedBy(4.dp),
          horizontalAlignment = Alignment.Start
        ) {
          Row(
            modifier =
              Modifier.selectable(
                  selected = isSelected,
                  role = Role.RadioButton,
                  onClick = { selectedIndex = index }
                )
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
            ChoiceCircle(selected = isSelected)
            // Markdown labels keep their own styling; only plain-text labels turn bold when
            // selected.
            if (option.markdown) {
              Markdown(option.label)
            } else {
              Text(
                option.label,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
              )
            }
          }
          if (isSelected && option.checkboxes.isNotEmpty()) {
            Column(
              modifier = Modifier.padding(start = 32.dp),
              verticalArrangement = Arrangement.spacedBy(8.dp),
              horizontalAlignment = Alignment.Start
            ) {
              OptionCheckboxes(option = option)
            }
          }
        }
      }
    }
    // The spacer is a child of a column spaced by 12.dp, so the gap above the button is 12 + 4 +
    // 12 = 28dp.
    Spacer(Modifier.size(4.dp))
    // Nothing reaches onChoice until Submit is pressed; clicking a row only moves the selection.
    // The click reads options[selectedIndex], so options must be non-empty and still hold that
    // index when it fires.
    DefaultButton(
      onClick = { onChoice(options[selectedIndex].handle()) }
    ) { Text("Submit") }
    managePermissionsRow()
  }
}

@Composable
private fun ChoiceCircle(selected: Boolean) {
  // Both states share this 18dp clipped circle, so selected and unselected markers line up.
  val circleModifier = Modifier.size(18.dp).clip(CircleShape)

  if (selected) {
    // Filled circle
    Box(
      modifier = circleModifier.background(JewelTheme.globalColors.outlines.focused),
      contentAlignment = Alignment.Center
    ) {
      // Inner dot
      Box(
        modifier =
          Modifier.size(6.dp).clip(CircleShape).background(JewelTheme.globalColors.panelBackground)
      )
    }
  } else {
    // Outlined (deselected) circle
    Box(
      modifier =
        circleModifier.border(1.dp, JewelTheme.globalColors.borders.normal, CircleShape).background(
          JewelTheme.globalColors.panelBackground
        )
    )
  }
}

@Composable
private fun OptionCheckboxes(option: PermissionRequest.ApprovalOption) {
  // Typed text lives only while this composable is shown. Selecting another option drops it from
  // composition, and a new checkboxes list re-keys the state, so either one resets every field to
  // empty.
  val textValues = remember(option.checkboxes) { List(option.checkboxes.size) { mutableStateOf("") } }

  option.checkboxes.forEachIndexed { idx, item ->
    if (item.editableText) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Editable-text rows always show a checked, disabled checkbox with no handler; only the
        // text field takes input.
        Checkbox(checked = true, onCheckedChange = null, enabled = false)
        Spacer(Modifier.width(4.dp))
        TextField(value = textValues[idx].value, onValueChange = { textValues[idx].value = it })
      }
    } else {
      val code = BotUi.classifyCommandText(item.text)
      Row(
        modifier =
          Modifier.border(
              1.dp,
              JewelTheme.globalColors.borders.normal,
              RoundedCornerShape(6.dp),
            )
            .padding(horizontal = 5.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Here the checked state lives in the item, and toggles go straight to item.setChecked.
        Checkbox(
          checked = item.checked,
          onCheckedChange = item.setChecked,
          enabled = item.enabled
        )
        SelectionContainer { BotUi.HighlightedLabel(code = code) }
      }
    }
  }
}
