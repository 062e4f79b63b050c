package com.google.aiplugin.agents.permissions

/**
 * The commands the user allowed and denied. An entry is "*" (every command) or a command with the
 * leading arguments it must have, e.g. "git status" or "/usr/bin/ls".
 */
data class ExecutePermissionState(
  val allowedCommands: List<String> = emptyList(),
  val disallowedCommands: List<String> = emptyList(),
) : PermissionState() {
  override fun toSerializedString(): String = serializeLists(allowedCommands, disallowedCommands)

  companion object {
    /**
     * Returns the state with [add] allowed and no longer denied. A plain approved or denied state
     * becomes "*" on its side.
     */
    fun PermissionState?.updateAllowedCommands(add: List<String>): ExecutePermissionState {
      val current = when (this) {
        is ExecutePermissionState -> this
        is SimplePermissionState -> ExecutePermissionState(
          if (decision is PermissionDecision.Approved) listOf("*") else emptyList(),
          if (decision is PermissionDecision.Denied) listOf("*") else emptyList(),
        )
        else -> ExecutePermissionState()
      }
      return current.copy(
        allowedCommands = (current.allowedCommands + add).distinct(),
        disallowedCommands = current.disallowedCommands - add.toSet(),
      )
    }

    fun fromSerializedString(s: String): ExecutePermissionState {
      val (allowed, disallowed) = deserializeLists(s)
      return ExecutePermissionState(allowed, disallowed)
    }
  }
}
