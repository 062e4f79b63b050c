package com.google.aiplugin.agents.permissions

/** Helpers for names found on command lines. */
object ShellUtils {
  /** Variables that change which programs run or how, and so can turn a safe command into another. */
  private val SENSITIVE_VARIABLES = setOf(
    "PATH", "PATHEXT", "COMSPEC", "PSMODULEPATH", "IFS", "ENV", "BASH_ENV", "PROMPT_COMMAND", "SHELLOPTS",
    "BASHOPTS", "PS4", "HOME", "SHELL", "EDITOR", "VISUAL", "PAGER", "MANPAGER", "BROWSER", "CLASSPATH",
    "PYTHONPATH", "PYTHONSTARTUP", "PYTHONHOME", "NODE_OPTIONS", "NODE_PATH", "JAVA_TOOL_OPTIONS",
    "_JAVA_OPTIONS", "JDK_JAVA_OPTIONS", "PERL5LIB", "PERL5OPT", "PERLLIB", "RUBYOPT", "RUBYLIB",
    "SSH_AUTH_SOCK", "SUDO_ASKPASS", "SSH_ASKPASS", "ZDOTDIR", "INPUTRC", "TMPDIR",
  )
  private val SENSITIVE_PREFIXES = listOf("LD_", "DYLD_", "GIT_", "AWS_", "NPM_CONFIG_")
  /** Parts of names that hold secrets; printing these would leak them. */
  private val SECRET_PARTS = listOf("TOKEN", "SECRET", "PASSWORD", "PASSWD", "API_KEY", "APIKEY", "PRIVATE", "CREDENTIAL", "AUTH", "ACCESS_KEY", "SESSION")

  /** Whether [s] starts with a drive, as "C:" or "C:/lib.jar". */
  fun isWindowsDriveLetter(s: String): Boolean = s.length >= 2 && s[0].isLetter() && s[1] == ':'

  /**
   * Whether setting or printing the variable is risky: it changes what runs, or holds a secret.
   * Windows shells ignore the case of names; so, to be safe, does this test.
   */
  fun isSensitiveEnvVar(name: String, shellDialect: ShellDialect = ShellDialect.default()): Boolean {
    val upper = name.uppercase()
    return upper in SENSITIVE_VARIABLES || SENSITIVE_PREFIXES.any { upper.startsWith(it) } ||
      SECRET_PARTS.any { it in upper }
  }

  /**
   * The command's plain name: "/usr/bin/ls" gives "ls"; in Windows shells "C:\bin\git.exe" gives
   * "git" too.
   */
  fun normalizeCommandName(token: String, shellDialect: ShellDialect): String {
    if (shellDialect == ShellDialect.SH) return token.substringAfterLast('/')
    val name = token.substringAfterLast('/').substringAfterLast('\\')
    val extension = name.substringAfterLast('.', "").lowercase()
    return if (extension in setOf("exe", "cmd", "bat", "com", "ps1")) name.substringBeforeLast('.') else name
  }
}
