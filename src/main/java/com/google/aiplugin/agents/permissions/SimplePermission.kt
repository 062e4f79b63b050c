/*
 * Defines an on/off permission whose stored state is a single decision, plus the request the agent
 * raises to ask for it. The checker calls match with a request and the stored state. Only a
 * SimplePermissionRequest for this permission, paired with a SimplePermissionState, yields a
 * decision; anything else returns null. When the user is prompted, getApprovalOptions offers four
 * choices, and two of them also write a new state back through the checker so later matches answer
 * without asking.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.permissions.PermissionChecker.Context

/**
 * A permission that can be allowed or denied.
 */
class SimplePermission(
  id: String,
  displayName: String,
  hint: String,
  icon: ToolIcon,
  defaultState: SimplePermissionState = PermissionState.STATE_ASK,
) : Permission(id, displayName, hint, icon) {
  /**
   * Starts as STATE_ASK unless the caller passes another state; the parameter type keeps it a
   * SimplePermissionState, which is what match needs in order to read a decision.
   */
  override val defaultState: PermissionState = defaultState

  override fun match(
    context: Context,
    request: PermissionRequest,
    state: PermissionState,
  ): PermissionDecision? {
    // Comparing request.permission with this keeps one SimplePermission from answering requests
    // raised for a different one.
    if (request is SimplePermissionRequest &&
      request.permission == this &&
      state is SimplePermissionState
    ) {
      return state.decision
    }
    return null
  }

  class SimplePermissionRequest(val permission: SimplePermission) : PermissionRequest() {
    override fun displayName(): String = "The agent wants permission to ${permission.displayName}"

    override fun associatedPermissions(context: Context): List<Permission> = listOf(permission)

    override fun getApprovalOptions(context: Context): ApprovalOptions {
      return ApprovalOptions(
        context.project,
        this,
        permission,
        context.checker,
        permission.icon,
        buildString {
          append("The agent wants permission to ${permission.displayName}.")
          appendRationale(context)
          append("\n")
          append("Allow ${permission.displayName}?")
        },
        options =
          buildList {
            add(
              ApprovalOption(
                "Allow",
                "Allow ${permission.displayName} once, but ask again next time",
                default = true,
                action = { PermissionDecision.APPROVED },
              )
            )
            add(
              ApprovalOption(
                "Cancel and do not allow",
                "Don't allow this time, but ask again next time",
                action = { PermissionDecision.DENIED },
              )
            )
            // Unlike the first two options, this one persists: it replaces the stored state with
            // STATE_APPROVED before returning, and the next option does the same with
            // STATE_DENIED.
            add(
              ApprovalOption(
                "Always allow",
                "Always allow ${permission.displayName} in the future",
                action = {
                  context.checker.updateState(permission) { PermissionState.STATE_APPROVED }
                  PermissionDecision.APPROVED
                },
              )
            )
            add(
              ApprovalOption(
                "Never allow",
                "Never allow ${permission.displayName} in the future",
                action = {
                  context.checker.updateState(permission) { PermissionState.STATE_DENIED }
                  PermissionDecision.DENIED
                },
              )
            )
          },
      )
    }
  }

  fun request(): PermissionRequest = SimplePermissionRequest(this)
}
