package com.google.aiplugin.agents.permissions

import com.intellij.openapi.util.SystemInfo

/** The shell languages whose command lines are checked. */
enum class ShellDialect {
  /** POSIX shells: sh, bash, zsh. */
  SH,
  POWER_SHELL,
  /** The Windows command prompt. */
  CMD;

  /** Whether [token] joins or separates commands, e.g. "&&" or "|". */
  fun isOperator(token: String): Boolean = token in operators()

  internal fun operators(): Set<String> = when (this) {
    SH -> setOf("&&", "||", "|", "|&", ";", "&", "\n")
    // In PowerShell a lone "&" is the call operator, not a separator.
    POWER_SHELL -> setOf("&&", "||", "|", ";", "\n")
    CMD -> setOf("&&", "||", "|", "&", "\n")
  }

  /** The names (lowercase) of the commands that change the working directory. */
  fun cdCommands(): Collection<String> = when (this) {
    SH -> setOf("cd")
    POWER_SHELL -> setOf("cd", "set-location", "sl", "chdir")
    CMD -> setOf("cd", "chdir")
  }

  /** Quotes [token] so that [ShellCommandParser.tokenize] reads it back as this one token. */
  fun escapeToken(token: String): String {
    if (token.isNotEmpty() && token.all { it.isLetterOrDigit() || it in "_-./=:,+@%" }) return token
    return when (this) {
      SH -> "'" + token.replace("'", "'\\''") + "'"
      POWER_SHELL -> "'" + token.replace("'", "''") + "'"
      CMD -> if (token.isEmpty()) "\"\"" else token.map { if (it.isLetterOrDigit()) "$it" else "^$it" }.joinToString("")
    }
  }

  companion object {
    /** The dialect of the shell that commands run in on this machine. */
    fun default(): ShellDialect = if (SystemInfo.isWindows) POWER_SHELL else SH
  }
}
