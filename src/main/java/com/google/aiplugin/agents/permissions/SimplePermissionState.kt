/*
 * Stores one decision per permission, serializes it as the decision's id and parses it back, with
 * helpers that test nullable states.
 */
package com.google.aiplugin.agents.permissions

/**
 * A simple permission state that just stores the decision for a permission.
 */
data class SimplePermissionState(val decision: PermissionDecision = PermissionDecision.ASK) :
  PermissionState() {
  companion object {
    /**
     * A null state, or any state that is not a SimplePermissionState, counts as not approved;
     * isDenied follows the same rule.
     */
    fun PermissionState?.isApproved(): Boolean =
      (this as? SimplePermissionState)?.decision is PermissionDecision.Approved

    fun PermissionState?.isDenied(): Boolean =
      (this as? SimplePermissionState)?.decision is PermissionDecision.Denied

    /**
     * Reverses toSerializedString; any string other than the approved or denied ids maps to
     * STATE_ASK instead of failing.
     */
    fun fromSerializedString(s: String): SimplePermissionState {
      return when (s) {
        PermissionDecision.APPROVED.id -> PermissionState.STATE_APPROVED
        PermissionDecision.DENIED.id -> PermissionState.STATE_DENIED
        else -> PermissionState.STATE_ASK
      }
    }
  }

  override fun toString(): String = decision.toString()

  override fun toSerializedString(): String = decision.id
}
