package com.google.aiplugin.agents.permissions

import com.intellij.openapi.project.Project

/** Decides permission requests from the project's stored permission states. */
class PermissionChecker(val project: Project) {
  /** What a permission is decided in: the project, and the checker that decides. */
  class Context(val project: Project, val checker: PermissionChecker)

  val settings: PermissionSettings get() = PermissionSettings.getInstance(project)

  /**
   * Asks each permission associated with the request. Any denial denies it; otherwise any approval
   * approves it, since e.g. one of the file permissions may cover a file that the others leave
   * open; otherwise the user must be asked.
   */
  fun getDecision(context: Context, request: PermissionRequest): PermissionDecision {
    var approval: PermissionDecision? = null
    for (permission in request.associatedPermissions(context)) {
      when (val decision = permission.match(context, request, getPermissionState(permission))) {
        is PermissionDecision.Denied, PermissionDecision.LockedByAdministrator -> return decision
        is PermissionDecision.Approved -> if (approval == null) approval = decision
        else -> {}
      }
    }
    return approval ?: PermissionDecision.ASK
  }

  /** The prompts that would settle an undecided request. */
  fun getMissingApprovals(context: Context, request: PermissionRequest): List<PermissionRequest.ApprovalOptions> =
    listOf(request.getApprovalOptions(context))

  /** The stored state of the permission, or its default. */
  fun getPermissionState(permission: Permission): PermissionState = settings.getPermissionState(permission)

  /** Stores the state that [update] makes of the permission's current state. */
  fun updateState(permission: Permission, update: (PermissionState?) -> PermissionState) {
    settings.set(permission, update(getPermissionState(permission)))
  }
}
