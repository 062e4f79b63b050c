package com.google.aiplugin.agents.permissions

/**
 * Reads command lines the way each shell does: words with their quotes removed, operators
 * (`&&`, `|`, `;`, redirections, ...) as tokens of their own, and the commands that operators join.
 * Command substitutions (`$(...)`, backticks, `<(...)`) stay inside the word that holds them.
 */
object ShellCommandParser {
  private class Token(val text: String, val isOperator: Boolean, val start: Int, val end: Int, val depth: Int)

  private val SH_OPERATORS = listOf("&&", "||", "|&", ";;", ">>", "<<", "&>", ">&", "<&", "&", "|", ";", "<", ">", "(", ")", "\n")
  private val POWER_SHELL_OPERATORS = listOf("&&", "||", ">>", "&", "|", ";", "<", ">", "(", ")", "\n")
  private val CMD_OPERATORS = listOf("&&", "||", ">>", "&", "|", "<", ">", "(", ")", "\n")
  private val ASSIGNMENT = Regex("^[A-Za-z_][A-Za-z0-9_]*=.*", RegexOption.DOT_MATCHES_ALL)
  private val VARIABLE_NAME = Regex("[A-Za-z_][A-Za-z0-9_]*")

  /** The words and operators of [command], quotes removed. */
  fun tokenize(command: String, dialect: ShellDialect): List<String> = scan(command, dialect).map { it.text }

  /**
   * Splits [command] into the commands that `&&`, `||`, `;`, `|`, `&` and new lines join (as the
   * dialect has them), outside quotes and substitutions. A blank command is one blank part.
   */
  fun parse(command: String, dialect: ShellDialect): List<String> {
    val parts = mutableListOf<String>()
    var start = 0
    for (token in scan(command, dialect)) {
      if (token.isOperator && token.depth == 0 && dialect.isOperator(token.text)) {
        parts += command.substring(start, token.start)
        start = token.end
      }
    }
    parts += command.substring(start)
    return parts.filter { it.isNotBlank() }.ifEmpty { listOf(command) }
  }

  /** The index of the first token that is not a leading `NAME=value` assignment. */
  fun skipAssignments(tokens: List<String>, dialect: ShellDialect): Int {
    if (dialect != ShellDialect.SH) return 0
    var i = 0
    while (i < tokens.size && ASSIGNMENT.matches(tokens[i])) i++
    return i
  }

  /**
   * Whether the tokens set a sensitive environment variable ([ShellUtils.isSensitiveEnvVar]): as
   * `NAME=value` (before a command, or after export, env, set, ...), `setenv NAME value`,
   * `Set-Variable -Name NAME`, or PowerShell's `Env:NAME` and `$env:NAME`.
   */
  fun isSensitiveEnvVarAssignment(tokens: List<String>, dialect: ShellDialect): Boolean =
    tokens.indices.any { i ->
      val token = tokens[i]
      val previous = tokens.getOrNull(i - 1)?.lowercase()
      val name = when {
        token.startsWith("\$env:", ignoreCase = true) -> token.substring(5).substringBefore('=')
        token.startsWith("env:", ignoreCase = true) -> token.substring(4)
        previous == "setenv" || previous == "-name" || previous == "set-variable" || previous == "new-variable" -> token
        '=' in token -> token.substringBefore('=')
        else -> null
      }
      name != null && VARIABLE_NAME.matches(name) && ShellUtils.isSensitiveEnvVar(name, dialect)
    }

  /**
   * Whether [text] does more than run one command with literal arguments: operators,
   * redirections, substitutions, variable expansions, brace expansions, comments or `~user`, outside
   * the quotes that make them literal.
   */
  fun containsSpecialShellCharacters(text: String, dialect: ShellDialect): Boolean = when (dialect) {
    ShellDialect.SH -> shHasSpecial(text)
    ShellDialect.POWER_SHELL -> powerShellHasSpecial(text)
    ShellDialect.CMD -> cmdHasSpecial(text)
  }

  private fun isExpansion(text: String, dollar: Int): Boolean {
    val next = text.getOrNull(dollar + 1) ?: return false
    return next.isLetterOrDigit() || next in "_{(@*#?$!-"
  }

  private fun atWordStart(text: String, i: Int) = i == 0 || text[i - 1].isWhitespace()

  private fun shHasSpecial(text: String): Boolean {
    var inDouble = false
    var i = 0
    while (i < text.length) {
      val c = text[i]
      if (inDouble) {
        when {
          c == '\\' -> i++
          c == '"' -> inDouble = false
          c == '`' || c == '$' && isExpansion(text, i) -> return true
        }
      } else {
        when {
          c == '\\' -> i++
          c == '\'' -> i = text.indexOf('\'', i + 1).takeIf { it >= 0 } ?: return true
          c == '"' -> inDouble = true
          c in ";&|<>()`\n" -> return true
          c == '$' && isExpansion(text, i) -> return true
          c == '{' -> {
            val body = text.substring(i + 1).substringBefore('}', "")
            if (',' in body || ".." in body) return true
          }
          c == '#' && atWordStart(text, i) -> return true
          c == '~' && atWordStart(text, i) && text.getOrNull(i + 1)?.let { it != '/' && !it.isWhitespace() } == true -> return true
        }
      }
      i++
    }
    return inDouble
  }

  private fun powerShellHasSpecial(text: String): Boolean {
    var inDouble = false
    var i = 0
    while (i < text.length) {
      val c = text[i]
      if (inDouble) {
        when {
          c == '`' -> i++
          c == '"' -> inDouble = false
          c == '$' && isExpansion(text, i) -> return true
        }
      } else {
        when {
          c == '`' -> i++
          c == '\'' -> {
            var end = i + 1
            while (true) {
              end = text.indexOf('\'', end).takeIf { it >= 0 } ?: return true
              if (text.getOrNull(end + 1) == '\'') end += 2 else break
            }
            i = end
          }
          c == '"' -> inDouble = true
          c in ";&|<>(){}\n" -> return true
          c == '@' && text.getOrNull(i + 1)?.let { it == '(' || it == '{' } == true -> return true
          c == '$' && isExpansion(text, i) -> return true
        }
      }
      i++
    }
    return inDouble
  }

  private fun cmdHasSpecial(text: String): Boolean {
    var inQuotes = false
    var i = 0
    while (i < text.length) {
      val c = text[i]
      when {
        // Variables expand inside quotes too.
        c == '%' && text.getOrNull(i + 1)?.let { it.isLetterOrDigit() || it in "_~*" } == true -> return true
        c == '!' -> return true
        c == '"' -> inQuotes = !inQuotes
        inQuotes -> {}
        c == '^' -> i++
        c in "&|<>()\n" -> return true
      }
      i++
    }
    return inQuotes
  }

  /** The index just past the `)` that closes the `(` at [open], skipping quoted text. */
  private fun closingParen(text: String, open: Int): Int {
    var depth = 0
    var i = open
    while (i < text.length) {
      when (text[i]) {
        '\\' -> i++
        '\'' -> i = text.indexOf('\'', i + 1).takeIf { it >= 0 } ?: return text.length
        '"' -> {
          i++
          while (i < text.length && text[i] != '"') { if (text[i] == '\\') i++; i++ }
        }
        '(' -> depth++
        ')' -> if (--depth == 0) return i + 1
      }
      i++
    }
    return text.length
  }

  private fun scan(command: String, dialect: ShellDialect): List<Token> {
    val tokens = mutableListOf<Token>()
    val word = StringBuilder()
    var wordStart = -1
    var depth = 0
    val operators = when (dialect) {
      ShellDialect.SH -> SH_OPERATORS
      ShellDialect.POWER_SHELL -> POWER_SHELL_OPERATORS
      ShellDialect.CMD -> CMD_OPERATORS
    }
    var i = 0
    fun startWord() { if (wordStart < 0) wordStart = i }
    fun endWord() {
      if (wordStart >= 0) tokens += Token(word.toString(), false, wordStart, i, depth)
      word.clear()
      wordStart = -1
    }
    fun copyThrough(end: Int) { startWord(); word.append(command, i, end); i = end }

    while (i < command.length) {
      val c = command[i]
      val next = command.getOrNull(i + 1)
      when {
        c.isWhitespace() && c != '\n' -> { endWord(); i++ }
        dialect == ShellDialect.SH && c == '\\' -> {
          startWord()
          if (next != null && next != '\n') word.append(next)
          i += 2
        }
        dialect == ShellDialect.SH && c == '\'' -> {
          startWord()
          val end = command.indexOf('\'', i + 1).takeIf { it >= 0 } ?: command.length
          word.append(command, i + 1, end)
          i = end + 1
        }
        dialect == ShellDialect.SH && c == '"' -> {
          startWord()
          i++
          while (i < command.length && command[i] != '"') {
            val d = command[i]
            when {
              d == '\\' && command.getOrNull(i + 1)?.let { it in "$`\"\\\n" } == true -> {
                if (command[i + 1] != '\n') word.append(command[i + 1])
                i += 2
              }
              d == '$' && command.getOrNull(i + 1) == '(' -> { word.append(command, i, closingParen(command, i + 1)); i = closingParen(command, i + 1) }
              else -> { word.append(d); i++ }
            }
          }
          i++
        }
        dialect == ShellDialect.SH && (c == '$' || c == '<' || c == '>') && next == '(' -> copyThrough(closingParen(command, i + 1))
        dialect == ShellDialect.SH && c == '`' -> copyThrough((command.indexOf('`', i + 1).takeIf { it >= 0 } ?: (command.length - 1)) + 1)
        dialect == ShellDialect.SH && c == '#' && wordStart < 0 -> {
          // A comment runs to the end of the line.
          i = command.indexOf('\n', i).takeIf { it >= 0 } ?: command.length
        }
        dialect == ShellDialect.POWER_SHELL && c == '`' -> {
          startWord()
          next?.let { word.append(it) }
          i += 2
        }
        dialect == ShellDialect.POWER_SHELL && c == '$' && next == '(' -> copyThrough(closingParen(command, i + 1))
        dialect == ShellDialect.POWER_SHELL && (c == '\'' || c == '"') -> {
          startWord()
          i++
          while (i < command.length) {
            val d = command[i]
            if (d == c && command.getOrNull(i + 1) == c) { word.append(c); i += 2 }
            else if (d == c) break
            else if (c == '"' && d == '`' && i + 1 < command.length) { word.append(command[i + 1]); i += 2 }
            else { word.append(d); i++ }
          }
          i++
        }
        dialect == ShellDialect.CMD && c == '^' -> {
          startWord()
          next?.let { word.append(it) }
          i += 2
        }
        dialect == ShellDialect.CMD && c == '"' -> {
          startWord()
          val end = command.indexOf('"', i + 1).takeIf { it >= 0 } ?: command.length
          word.append(command, i + 1, end)
          i = end + 1
        }
        else -> {
          val operator = operators.firstOrNull { command.startsWith(it, i) }
          if (operator == null) {
            startWord()
            word.append(c)
            i++
          } else {
            endWord()
            if (operator == ")") depth--
            tokens += Token(operator, true, i, i + operator.length, depth)
            if (operator == "(") depth++
            i += operator.length
          }
        }
      }
    }
    endWord()
    return tokens
  }
}
