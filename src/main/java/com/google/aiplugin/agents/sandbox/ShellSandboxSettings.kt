/*
 * Holds application-wide shell sandbox preferences, which the IntelliJ platform persists to
 * shell-sandbox.xml. The nested State class declares each option and its default through BaseState
 * delegates. The outer class exposes matching properties that read and write that single state
 * object. Callers reach the one shared instance through getInstance.
 */
package com.google.aiplugin.agents.sandbox

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.util.SystemInfo

/**
 * Settings for shell sandbox configuration.
 * Stores user preferences for sandboxed command execution.
 */
@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "ShellSandboxSettings", storages = [Storage("shell-sandbox.xml")])
class ShellSandboxSettings : SimplePersistentStateComponent<ShellSandboxSettings.State>(State()) {

  class State : BaseState() {
    var useSandbox: Boolean by property(false)
    /**
     * The default is picked from the OS when a State is built: macOS gets MACOS, Linux gets
     * BUBBLEWRAP, and any other OS, such as Windows, gets CUSTOM.
     */
    var sandboxType: ShellSandboxType by enum(
      if (SystemInfo.isMac) ShellSandboxType.MACOS
      else if (SystemInfo.isLinux) ShellSandboxType.BUBBLEWRAP
      else ShellSandboxType.CUSTOM
    )
    /**
     * string() with no argument defaults to null, so no root directory is set until one is
     * assigned.
     */
    var rootDirectory: String? by string()
    var networkAccess: Boolean by property(false)
    var allowReadOutsideSandbox: Boolean by property(true)
    var skipConfirmationInSandbox: Boolean by property(false)
    var wrapperCommand: String? by string()
    var dockerImage: String? by string("alpine")
    /**
     * Like dockerImage, this has a non-null default that applies until the user assigns another
     * value; BaseState writes out only values that differ from their defaults.
     */
    var sandboxRuntimePath: String? by string("sandbox-runtime")
    /**
     * Whether to apply sandboxing to MCP servers as well (true by default).
     */
    var applyToMcpServers: Boolean by property(true)
  }

  /**
   * Each property below forwards straight to state without validation, so it stores exactly what
   * is assigned.
   */
  var useSandbox: Boolean
    get() = state.useSandbox
    set(value) { state.useSandbox = value }

  var sandboxType: ShellSandboxType
    get() = state.sandboxType
    set(value) { state.sandboxType = value }

  var rootDirectory: String?
    get() = state.rootDirectory
    set(value) { state.rootDirectory = value }

  var networkAccess: Boolean
    get() = state.networkAccess
    set(value) { state.networkAccess = value }

  var allowReadOutsideSandbox: Boolean
    get() = state.allowReadOutsideSandbox
    set(value) { state.allowReadOutsideSandbox = value }

  var skipConfirmationInSandbox: Boolean
    get() = state.skipConfirmationInSandbox
    set(value) { state.skipConfirmationInSandbox = value }

  var wrapperCommand: String?
    get() = state.wrapperCommand
    set(value) { state.wrapperCommand = value }

  var dockerImage: String?
    get() = state.dockerImage
    set(value) { state.dockerImage = value }

  var sandboxRuntimePath: String?
    get() = state.sandboxRuntimePath
    set(value) { state.sandboxRuntimePath = value }

  var applyToMcpServers: Boolean
    get() = state.applyToMcpServers
    set(value) { state.applyToMcpServers = value }

  companion object {
    fun getInstance(): ShellSandboxSettings {
      return service<ShellSandboxSettings>()
    }
  }
}
