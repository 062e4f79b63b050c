/*
 * Pins down the shell parsing that the permission checks are built on, in each of the three
 * dialects. parse splits a line into parts at control operators, and tokenize turns one part into
 * unquoted words. containsSpecialShellCharacters flags text the shell would expand, substitute or
 * redirect. The assignment helpers find environment variables that are set before or by a command.
 * The last test checks the flag specs SafeCommandMatcher uses to step over a command's options.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.permissions.ShellDialect.CMD
import com.google.aiplugin.agents.permissions.ShellDialect.POWER_SHELL
import com.google.aiplugin.agents.permissions.ShellDialect.SH
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ShellCommandParserTest {
  @Test
  fun `command lines split at operators outside quotes and substitutions`() {
    // Parts keep their surrounding spaces, and an empty line still gives one empty part.
    assertEquals(listOf("a ", " b ", " c", " d"), ShellCommandParser.parse("a && b | c; d", SH))
    // Operators inside single quotes, double quotes or $( ) do not split the line.
    assertEquals(listOf("echo 'a;b' \"c|d\" \$(x; y)"), ShellCommandParser.parse("echo 'a;b' \"c|d\" \$(x; y)", SH))
    // 2>&1 is a redirection rather than a background operator, so it stays inside its part.
    assertEquals(listOf("make 2>&1 ", " tee log"), ShellCommandParser.parse("make 2>&1 | tee log", SH))
    assertEquals(listOf(""), ShellCommandParser.parse("", SH))
    // In PowerShell a leading & is the call operator and the line stays whole, while in CMD a lone
    // & separates two commands.
    assertEquals(listOf("& git status"), ShellCommandParser.parse("& git status", POWER_SHELL))
    assertEquals(listOf("a ", " b"), ShellCommandParser.parse("a & b", CMD))
  }

  @Test
  fun `words lose their quotes and operators stay tokens`() {
    assertEquals(listOf("bash", "-c", "ls -l"), ShellCommandParser.tokenize("bash -c \"ls -l\"", SH))
    assertEquals(listOf("awk", "{print \$1}", "f"), ShellCommandParser.tokenize("awk '{print \$1}' f", SH))
    // A backslash escapes the space in sh, and && comes out as a token of its own.
    assertEquals(listOf("cd", "a b", "&&", "x"), ShellCommandParser.tokenize("cd a\\ b && x", SH))
    // PowerShell doubles a single quote inside single quotes, and CMD escapes with a caret.
    assertEquals(listOf("echo", "it's"), ShellCommandParser.tokenize("echo 'it''s'", POWER_SHELL))
    assertEquals(listOf("echo", "a&b"), ShellCommandParser.tokenize("echo a^&b", CMD))
    // Round trip for every dialect: escapeToken must produce text that tokenizes back to exactly
    // the original token (even an empty one) and contains nothing the shell would act on.
    for (dialect in ShellDialect.entries) {
      for (token in listOf("plain", "a b", "it's \"q\"", "\$HOME", "a&b|c", "")) {
        assertEquals(listOf(token), ShellCommandParser.tokenize(dialect.escapeToken(token), dialect), "$dialect $token")
        assertFalse(ShellCommandParser.containsSpecialShellCharacters(dialect.escapeToken(token), dialect), "$dialect $token")
      }
    }
  }

  @Test
  fun `special characters are found only where the shell acts on them`() {
    listOf("ls > x", "echo \$HOME", "echo \"\$(id)\"", "cat {/etc/passwd,x}", "cat ~root/x", "a `b`")
      .forEach { assertTrue(ShellCommandParser.containsSpecialShellCharacters(it, SH), it) }
    // Single quotes hide $ and | from sh, and a plain glob such as *.kt is not counted as special.
    listOf("awk '{print \$1}' f", "echo '\$HOME; x'", "grep 'a|b' f", "ls *.kt")
      .forEach { assertFalse(ShellCommandParser.containsSpecialShellCharacters(it, SH), it) }
    assertTrue(ShellCommandParser.containsSpecialShellCharacters("Get-Content \$f", POWER_SHELL))
    assertFalse(ShellCommandParser.containsSpecialShellCharacters("Get-Content '\$f'", POWER_SHELL))
    assertTrue(ShellCommandParser.containsSpecialShellCharacters("echo \"%PATH%\"", CMD))
  }

  @Test
  fun `assignments and sensitive variables`() {
    // The result is the index of the first word after the leading NAME=value words, here 2 for ls.
    assertEquals(2, ShellCommandParser.skipAssignments(listOf("A=1", "B=2", "ls"), SH))
    assertTrue(ShellCommandParser.isSensitiveEnvVarAssignment(listOf("export", "LD_PRELOAD=x"), SH))
    assertTrue(ShellCommandParser.isSensitiveEnvVarAssignment(listOf("setenv", "PATH", "/x"), SH))
    assertTrue(ShellCommandParser.isSensitiveEnvVarAssignment(listOf("Set-Item", "Env:Path", "x"), POWER_SHELL))
    // A plain FOO assignment does not count, and neither does a flag value that merely mentions
    // PATH.
    assertFalse(ShellCommandParser.isSensitiveEnvVarAssignment(listOf("FOO=1", "grep", "--regexp=PATH"), SH))
    // The directory and the .exe suffix are dropped from a CMD command name.
    assertEquals("git", ShellUtils.normalizeCommandName("C:\\bin\\git.exe", CMD))
  }

  @Test
  fun `flags are checked against the spec`() {
    val head = SafeCommandMatcher.HEAD_SPEC
    // validateFlag returns how many following arguments the flag consumes: 1 for -n, 0 when the
    // value is attached as in -n5, and a negative number for an unknown flag.
    assertEquals(1, head.validateFlag("-n", SH))
    assertEquals(0, head.validateFlag("-n5", SH))
    assertEquals(1, head.validateFlag("--bytes", SH))
    assertTrue(head.validateFlag("-x", SH) < 0)
    assertEquals(0, SafeCommandMatcher.FIND_SPEC.validateFlag("-print", SH))
    assertEquals(1, SafeCommandMatcher.FIND_SPEC.validateFlag("-name", SH))
    assertEquals(1, SafeCommandMatcher.PS_LS_SPEC.validateFlag("-Filter", POWER_SHELL))
    // skipFlags returns the index of the first word that is not a flag. -C takes dir and -p takes
    // nothing, so status sits at index 3.
    assertEquals(3, SafeCommandMatcher.GIT_GLOBAL_FLAG_SPEC.skipFlags(listOf("-C", "dir", "-p", "status"), 0, SH))
  }
}
