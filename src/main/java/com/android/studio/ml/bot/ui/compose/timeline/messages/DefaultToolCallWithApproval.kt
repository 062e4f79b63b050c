/*
 * Renders an agent tool call in the timeline along with its permission approval state. The first
 * overload keeps a controller for the handler and collects the handler's state. It passes that
 * state, plus approval and rejection callbacks, to the second overload. The second overload
 * chooses a rendering from the current ApprovalStatus: calls waiting on missing permissions get a
 * header row and a decision panel wired to the callbacks, while rejected or deferred calls get
 * only the header row with a status label. ToolCallWithPermissionMessage draws that header row.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.components.agent.getToolDisplayText
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

@Composable
fun DefaultToolCallWithApproval(
  chunk: ComposeChunk.ToolCall<*>,
  toolHandler: ToolHandlerWithApproval,
  modifier: Modifier = Modifier,
) {
  // The controller is remembered per handler, so recompositions reuse it and a different handler
  // gets a new one.
  val controller = remember(toolHandler) { DefaultToolCallWithApprovalController(toolHandler) }
  // Collecting the handler's state means every status change recomposes this call and re-runs the
  // branch selection below.
  val state = toolHandler.state.collectAsState()
  // Splitting the overloads lets the inner one be driven by any State and plain callbacks, with no
  // handler or controller.
  DefaultToolCallWithApproval(
    state,
    { controller.onApproval() },
    { controller.onRejection() },
    chunk,
    modifier,
  )
}

@Composable
fun DefaultToolCallWithApproval(
  state: State<out ToolStateWithApproval>,
  onApproval: () -> Unit,
  onRejection: () -> Unit,
  chunk: ComposeChunk.ToolCall<*>,
  modifier: Modifier = Modifier,
) {
  // The status is read once, so every branch below sees the same value during this composition.
  val approvalStatus = state.value.approvalStatus

  // A null status and a disabled permission model both fall back to the plain tool call, with no
  // approval UI and no callback invoked.
  if (
    approvalStatus == null ||
      !StudioBotFlags.getInstance().isPermissionModelEnabled()
  ) {
    DefaultToolCall(chunk, modifier)
    return
  }

  // The caller's modifier applies to whatever the status shows.
  Column(modifier) {
    when (approvalStatus) {
      ApprovalStatus.ManuallyApproved,
      ApprovalStatus.AutoApproved -> {
        // Approval already done, just render the tool call
        DefaultToolCall(chunk)
      }
      is ApprovalStatus.AskForPermission -> {
        // A null list means approve at once; a non-null list means the user is asked.
        val permissions = approvalStatus.missingPermissions

        // Without permission details there is nothing to ask for, so the call is approved right away.
        if (permissions == null) {
          DefaultToolCall(chunk)
          // Reported once for this status, not again on each recomposition.
          LaunchedEffect(approvalStatus) { onApproval() }
        } else {
          ToolCallWithPermissionMessage(approvalStatus, chunk)
          // Only Approved and Denied decisions reach a callback; any other decision type triggers
          // neither.
          PermissionApprovalPanel(approvalStatus, onChoice = { decision ->
            when(decision) {
              is PermissionDecision.Approved -> onApproval()
              is PermissionDecision.Denied -> onRejection()
              else -> {}
            }
          })
        }
      }

      // These statuses show only the header row, with no panel offering a choice.
      ApprovalStatus.Rejected,
      ApprovalStatus.Deferred -> {
        ToolCallWithPermissionMessage(approvalStatus, chunk)
      }

      else -> {}
    }
  }
}

@Composable
fun ToolCallWithPermissionMessage(
  approval: ApprovalStatus,
  chunk: ComposeChunk.ToolCall<*>
) {
  // These are the only statuses that get a status label below. On the JVM, the check runs only
  // when assertions are enabled.
  assert(approval == ApprovalStatus.Rejected ||
           approval == ApprovalStatus.Deferred ||
           approval is ApprovalStatus.AskForPermission)

  // The display text is recomputed only when the chunk changes, not on every recomposition.
  val toolDisplayName =
    remember(chunk) {
      try {
        getToolDisplayText(chunk.tool, chunk.parsedArgs, chunk.response)
      } catch (_: Exception) {
        // Fallback to the tool name if the display text could not be generated.
        chunk.tool.name
      }
    }

  // A tool without its own icon falls back to the generic tool-call icon.
  val icon =
    chunk.tool.icon?.icon ?: KeyedIcon(AgentCoreIconsCompose.ToolCalls.generic)

  // The container adds no padding; the row's 6dp padding supplies the inner spacing.
  ToolCallContainer(paddingValues = PaddingValues(0.dp)) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(6.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) lets the title fill the remaining width, which keeps the status label pushed to
      // the right edge.
      ToolIconAndTitle(
        icon,
        toolDisplayName,
        true,
        modifier = Modifier.padding(start = 2.dp).weight(1f),
      )
      // The fixed gap keeps a long, ellipsized title from touching the status label.
      Spacer(Modifier.width(5.dp))
      Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Rejected shows the error icon with "Permission denied"; AskForPermission shows the
        // warning icon with "Permission required".
        if (approval == ApprovalStatus.Rejected ||
          approval is ApprovalStatus.AskForPermission) {
          val errorIcon =
            if (approval == ApprovalStatus.Rejected) {
              AllIconsKeys.General.Error
            } else {
              AllIconsKeys.General.Warning
            }

          val message =
            if (approval == ApprovalStatus.Rejected) {
              "Permission denied"
            } else {
              "Permission required"
            }

          KnownIcon(KeyedIcon(errorIcon), Modifier.size(16.dp))
          Text(
            text = message,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = JewelTheme.typography.medium,
          )
        } else if (approval == ApprovalStatus.Deferred) {
          // Deferred shows only info-colored text from the bundle, with no icon.
          Text(
            text = SmlBundle.message("sml.studiobot.timeline.agent.tool.status.deferred"),
            color = JewelTheme.globalColors.text.info,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = JewelTheme.typography.medium,
          )
        }
      }
    }
  }
}
