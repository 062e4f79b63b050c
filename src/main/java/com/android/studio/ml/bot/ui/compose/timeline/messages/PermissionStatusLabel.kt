/*
 * Shows a one-line permission status next to a tool in the timeline, driven by the approval status
 * in the tool handler's state flow. Nothing is drawn when the permission model flag is off or the
 * status is null. A rejected or permission-asking status gets an icon and text, and a deferred
 * status gets info-colored text only.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

@Composable
@Suppress("CheckCombineCollectAsState")
fun PermissionStatusLabel(toolHandler: ToolHandlerWithApproval) {
  // The flag is checked before the state is collected, so with the model disabled the label
  // composes nothing and does not recompose on status changes.
  if (!StudioBotFlags.getInstance().isPermissionModelEnabled()) {
    return
  }
  Row(verticalAlignment = Alignment.CenterVertically) {
    // Collecting the state recomposes the label whenever the approval status changes.
    val toolState = toolHandler.state.collectAsState().value
    // Nothing is shown until the tool has an approval status
    val approvalStatus = toolState.approvalStatus ?: return
    val icon =
      when (approvalStatus) {
        UserApprovalProvider.ApprovalStatus.Rejected -> AllIconsKeys.General.Error
        is UserApprovalProvider.ApprovalStatus.AskForPermission -> AllIconsKeys.General.Warning
        else -> null
      }
    if (approvalStatus == UserApprovalProvider.ApprovalStatus.Rejected || approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
      Spacer(modifier = Modifier.width(12.dp))
      // Rejected is matched by equality, while AskForPermission is matched by type, so every
      // AskForPermission instance falls to the else branch and reads as required.
      val text =
        when (approvalStatus) {
          UserApprovalProvider.ApprovalStatus.Rejected -> "Permission denied"
          else -> "Permission required"
        }
      KnownIcon(KeyedIcon(icon!!))
      Spacer(modifier = Modifier.width(4.dp))
      Text(text, overflow = TextOverflow.Ellipsis, maxLines = 1, style = JewelTheme.Companion.typography.medium)

    }else if(approvalStatus == UserApprovalProvider.ApprovalStatus.Deferred ){
      // The deferred status has no icon, and its text comes from the message bundle in the theme's
      // info color instead of a hard-coded string.
      Spacer(modifier = Modifier.width(12.dp))
      Text(
        SmlBundle.message("sml.studiobot.timeline.agent.tool.status.deferred"),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = JewelTheme.Companion.typography.medium,
        color = JewelTheme.Companion.globalColors.text.info,
      )
    }else if(approvalStatus == UserApprovalProvider.ApprovalStatus.AutoApproved || approvalStatus == UserApprovalProvider.ApprovalStatus.ManuallyApproved){
    }

  }
}
