package com.google.aiplugin.agents.permissions

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project

/**
 * The permission states the user stored for a project, by permission id. Each state is kept with
 * its kind, since the same permission may hold e.g. a plain decision or a list of folders.
 */
@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "AgentPermissions", storages = [Storage("agentPermissions.xml")])
class PermissionSettings : SimplePersistentStateComponent<PermissionSettings.State>(State()) {
  class State : BaseState() {
    /** Permission id to "<kind>:<serialized state>". */
    var permissions: MutableMap<String, String> by map()
  }

  /** The stored state of the permission, or null when none is stored. */
  fun get(permission: Permission): PermissionState? {
    val stored = state.permissions[permission.id] ?: return null
    val serialized = stored.substringAfter(':')
    return when (stored.substringBefore(':')) {
      SIMPLE -> SimplePermissionState.fromSerializedString(serialized)
      FILE -> FilePermissionState.fromSerializedString(serialized)
      URL -> UrlPermissionState.fromSerializedString(serialized)
      EXECUTE -> ExecutePermissionState.fromSerializedString(serialized)
      else -> null
    }
  }

  /** The state that decides the permission: the stored one, else the permission's default. */
  fun getPermissionState(permission: Permission): PermissionState = get(permission) ?: permission.defaultState

  /** Stores [permissionState] for [permission], to be saved with the project's settings. */
  fun set(permission: Permission, permissionState: PermissionState) {
    val kind = when (permissionState) {
      is SimplePermissionState -> SIMPLE
      is FilePermissionState -> FILE
      is UrlPermissionState -> URL
      is ExecutePermissionState -> EXECUTE
    }
    state.permissions[permission.id] = "$kind:${permissionState.toSerializedString()}"
    state.incrementModificationCount()
  }

  companion object {
    private const val SIMPLE = "simple"
    private const val FILE = "file"
    private const val URL = "url"
    private const val EXECUTE = "execute"

    fun getInstance(project: Project): PermissionSettings = project.getService(PermissionSettings::class.java)
  }
}
