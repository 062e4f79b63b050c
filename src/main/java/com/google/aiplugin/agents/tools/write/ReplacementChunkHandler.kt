package com.google.aiplugin.agents.tools.write

/**
 * Basic interface for file replacement operations.
 */
sealed interface ReplacementChunkHandler : SingleFileEditHandler {
  /**
   * Sealed, so every handler is declared in this module and package.
   */
  val args: ReplacementChunkArgs
}
