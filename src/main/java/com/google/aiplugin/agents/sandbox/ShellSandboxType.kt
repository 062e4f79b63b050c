package com.google.aiplugin.agents.sandbox

/** How shell commands are confined when the sandbox is on. */
enum class ShellSandboxType {
  /** macOS's own sandbox. */
  MACOS,
  /** Linux namespaces through bubblewrap. */
  BUBBLEWRAP,
  /** A container of the configured Docker image. */
  DOCKER,
  /** The sandbox-runtime tool at the configured path. */
  SANDBOX_RUNTIME,
  /** A wrapper command of the user's own. */
  CUSTOM,
}
