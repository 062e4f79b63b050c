package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus

/** Passes the user's answer to a tool call's approval request on to the call's handler. */
class DefaultToolCallWithApprovalController(private val toolHandler: ToolHandlerWithApproval) {
  /** The user allowed the call. */
  fun onApproval() {
    toolHandler.approvalProvider?.setApprovalStatus(ApprovalStatus.ManuallyApproved)
  }

  /** The user refused the call. */
  fun onRejection() {
    toolHandler.approvalProvider?.setApprovalStatus(ApprovalStatus.Rejected)
  }
}
