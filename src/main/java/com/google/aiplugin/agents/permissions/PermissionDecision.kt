package com.google.aiplugin.agents.permissions

/**
 * The answer to a permission request. Each kind has a stable [id], which is how a stored
 * [SimplePermissionState] writes it.
 */
sealed class PermissionDecision(val id: String) {
  /** Why the decision was made, shown to the user or the agent; null when there is nothing to say. */
  open val rationale: String? get() = null

  /**
   * The request may go ahead. [hints] tell what the approval rests on: the permission and the
   * project for a project-wide approval, or the folder rule's state and folder for a folder-scoped
   * one.
   */
  class Approved(override val rationale: String? = null, val hints: Set<Any>? = null) : PermissionDecision("approved")

  class Denied(override val rationale: String? = null) : PermissionDecision("denied")

  /** Settings that the user cannot change deny the request. */
  data object LockedByAdministrator : PermissionDecision("locked")

  /** Nothing decides the request, so the user is asked. */
  data object Ask : PermissionDecision("ask")

  override fun toString(): String = rationale?.let { "$id($it)" } ?: id

  companion object {
    val ASK: Ask = Ask
    val APPROVED = Approved()
    val DENIED = Denied()
  }
}
