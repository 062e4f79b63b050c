package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.ToolIcon

/**
 * Something the agent may be allowed to do. The user's choice is kept as a [PermissionState] under
 * the permission's [id]; [match] decides a request from that state.
 */
abstract class Permission(val id: String, val displayName: String, val hint: String, val icon: ToolIcon) {
  /** The state used until the user stores one. */
  abstract val defaultState: PermissionState

  /** Decides [request] from [state], or returns null when this permission has no say in it. */
  abstract fun match(context: PermissionChecker.Context, request: PermissionRequest, state: PermissionState): PermissionDecision?
}
