package com.google.aiplugin.agents.permissions

/**
 * The flags a command may be given while it stays read-only. Short flags are single characters
 * that may be bundled ("-la"); a [parameterized] one takes the next token, or the rest of its
 * token, as its value. Long flags are "--name", or with [preserveCase] also single-dash words
 * such as find's "-name" and PowerShell's "-Recurse"; [requiredParamLongFlags] take a value.
 * Windows "/x" flags are read in the command prompt; there, "-x" flags are accepted only for tools
 * that are [isWindowsFormat] as well.
 */
class FlagSpec(
  val safeShortFlags: String = "",
  val parameterized: String = "",
  val safeLongFlags: Set<String> = emptySet(),
  val requiredParamLongFlags: Set<String> = emptySet(),
  val allowNumericFlags: Boolean = false,
  val isWindowsFormat: Boolean = false,
  val preserveCase: Boolean = false,
  val caseSensitive: Boolean = true,
  /** Whether a bare "--" that ends the flags is accepted. */
  val acceptsDoubleDash: Boolean = false,
) {
  private fun same(a: Char, b: Char) = a.equals(b, ignoreCase = !caseSensitive)

  private fun has(flags: String, c: Char) = flags.any { same(it, c) }

  private fun has(names: Set<String>, name: String) = names.any { it.equals(name, ignoreCase = !caseSensitive) }

  /** The extra tokens a long flag takes (0 or 1), or -1 if it is not allowed. */
  private fun validateLong(name: String): Int {
    val separator = name.indexOfFirst { it == '=' || it == ':' }
    if (separator >= 0) {
      val key = name.substring(0, separator)
      return if (has(requiredParamLongFlags, key) || has(safeLongFlags, key)) 0 else -1
    }
    return when {
      has(safeLongFlags, name) -> 0
      has(requiredParamLongFlags, name) -> 1
      else -> -1
    }
  }

  /** The extra tokens a bundle of short flags takes (0 or 1), or -1 if one is not allowed. */
  private fun validateShort(flags: String): Int {
    for ((index, c) in flags.withIndex()) {
      // A value may follow the flag in the same token ("-n5") or be the next token ("-n 5").
      if (has(parameterized, c)) return if (index == flags.length - 1) 1 else 0
      if (!has(safeShortFlags, c)) return -1
    }
    return 0
  }

  /**
   * How many tokens after [token] its value takes (0 or 1), or a negative number when the flag is
   * not allowed.
   */
  fun validateFlag(token: String, dialect: ShellDialect): Int {
    if (dialect == ShellDialect.CMD && token.startsWith("/")) {
      // The prompt ignores case; values follow a colon ("/a:d") or the letter ("/ad").
      val name = token.substring(1).lowercase()
      val key = name.substringBefore(':')
      return when {
        key.isEmpty() -> -1
        parameterized.contains(key[0], ignoreCase = true) -> 0
        key.length == 1 && safeShortFlags.contains(key[0], ignoreCase = true) -> 0
        else -> maxOf(-1, validateLong(key).coerceAtMost(0))
      }
    }
    if (dialect == ShellDialect.CMD && !isWindowsFormat) return -1
    if (token.startsWith("--")) return if (token.length > 2) validateLong(token.substring(2)) else -1
    val body = token.removePrefix("-")
    if (body.isEmpty()) return -1
    if (allowNumericFlags && body.all { it.isDigit() }) return 0
    if (preserveCase) {
      val long = validateLong(body)
      if (long >= 0) return long
    }
    return validateShort(body)
  }

  /** The index just past the run of allowed flags (with their values) that starts at [start]. */
  fun skipFlags(tokens: List<String>, start: Int, dialect: ShellDialect): Int {
    var i = start
    while (i < tokens.size && isFlag(tokens[i], dialect)) {
      val skip = validateFlag(tokens[i], dialect)
      if (skip < 0) break
      i += 1 + skip
    }
    return minOf(i, tokens.size)
  }

  companion object {
    /** Whether [token] is written as a flag: "-x", "--x", and in the command prompt "/x". */
    fun isFlag(token: String, dialect: ShellDialect): Boolean =
      token.length > 1 && (token.startsWith("-") || dialect == ShellDialect.CMD && token.startsWith("/"))
  }
}
