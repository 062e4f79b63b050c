package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.permissions.PermissionRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

/** Tells whether the user approves a tool call, and waits for the user to decide. */
interface UserApprovalProvider {
  /** Where the approval stands now. */
  val approvalStatus: ApprovalStatus

  /** Suspends until the user has decided. */
  suspend fun waitForApprovalDecision(): ApprovalStatus.Decision

  /** Where the approval of a tool call stands. */
  sealed interface ApprovalStatus {
    /** A final answer: the call may run, or may not. */
    sealed interface Decision : ApprovalStatus

    /** Approved without asking, e.g. by a stored permission. */
    data object AutoApproved : Decision

    /** Approved by the user. */
    data object ManuallyApproved : Decision

    /** Not allowed. */
    data object Rejected : Decision

    /** Put off: the call waits and the chat says so. */
    data object Deferred : ApprovalStatus

    /** The user must be asked; [missingPermissions] are the choices to offer, if known. */
    data class AskForPermission(val missingPermissions: List<PermissionRequest.ApprovalOptions>?) : ApprovalStatus
  }
}

/** An approval provider whose status the chat sets when the user decides. */
interface SettableApprovalProvider : UserApprovalProvider {
  fun setApprovalStatus(status: UserApprovalProvider.ApprovalStatus)
}

/** Holds the status that the user last set, starting from [initialStatus]. */
class DefaultApprovalProvider(
  initialStatus: UserApprovalProvider.ApprovalStatus = UserApprovalProvider.ApprovalStatus.AskForPermission(null)
) : SettableApprovalProvider {
  private val status = MutableStateFlow(initialStatus)

  override val approvalStatus: UserApprovalProvider.ApprovalStatus
    get() = status.value

  override fun setApprovalStatus(status: UserApprovalProvider.ApprovalStatus) {
    this.status.value = status
  }

  override suspend fun waitForApprovalDecision(): UserApprovalProvider.ApprovalStatus.Decision =
    status.filterIsInstance<UserApprovalProvider.ApprovalStatus.Decision>().first()
}
