/*
 * Checks which single command-line parts SafeCommandMatcher approves without asking, inside a
 * temporary project holding src/A.kt, f.txt and a.tar. Each case calls
 * isSafeOrAllowedByExistingPermissions with the project folder as the working directory. A
 * decision of Approved counts as approved, and a null decision leaves the part to the normal
 * permission prompt. Some tests first change a stored permission state through the checker, which
 * shows that the matcher reads those states on every call. The last test calls the sed and awk
 * script checks directly.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.permissions.ShellDialect.CMD
import com.google.aiplugin.agents.permissions.ShellDialect.POWER_SHELL
import com.google.aiplugin.agents.permissions.ShellDialect.SH
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SafeCommandMatcherTest {
  private val p = TestProject("src/A.kt" to "class A", "f.txt" to "x", "a.tar" to "")

  /**
   * Relative names such as f.txt resolve inside the project, because p.dir is passed as the
   * working directory.
   */
  private fun safe(part: String, dialect: ShellDialect = SH) =
    SafeCommandMatcher.isSafeOrAllowedByExistingPermissions(p.context, part, dialect, p.dir)

  /**
   * The command part doubles as the assertion message, so a failing list entry names itself.
   */
  private fun assertApproved(part: String, dialect: ShellDialect = SH) =
    assertIs<PermissionDecision.Approved>(safe(part, dialect).decision, part)

  private fun assertNone(part: String, dialect: ShellDialect = SH) = assertNull(safe(part, dialect).decision, part)

  @Test
  fun `read-only commands on permitted files are approved`() {
    assertEquals(
      "The `cat` command is automatically approved because it only reads a file in the project (f.txt), and reading files there is already permitted.",
      safe("cat f.txt").rationale,
    )
    // Only reading forms are listed here: sed only with -n and a print script, tar only listing,
    // dd without of=, and git only with log.
    listOf("ls -la src", "grep foo", "grep -rn foo", "sed -n 1,5p f.txt", "tar -tf a.tar", "head -n 3 f.txt",
      "awk '{print \$1}' f.txt", "dd if=f.txt bs=1", "date +%Y", "git log -n 3", "uname -a")
      .forEach { assertApproved(it) }
  }

  @Test
  fun `commands that write, run code or reach outside permitted files are not`() {
    // Each entry is refused for its own reason: an in-place edit or extraction, a path outside the
    // project, redirection, printing the environment, an executable given by a path (even one that
    // climbs with ..), a git config override, a changed directory or PATH, or an awk script that
    // starts a process.
    listOf("sed -i s/a/b/ f.txt", "tar -xf a.tar", "dd if=f.txt of=g.txt", "cat /etc/passwd", "ls -la > out",
      "printenv", "printenv GITHUB_TOKEN", "/home/u/bin/ls", "/usr/bin/../../home/u/bin/ls", "git push",
      "git -c core.pager=less log", "env --chdir src cat f.txt", "PATH=bin ls", "awk '{system(\"ls\")}' f.txt", "cat ~/.ssh/id_rsa")
      .forEach { assertNone(it) }
  }

  @Test
  fun `nothing is approved when safe commands are not allowed`() {
    // Denying RUN_SAFE_COMMANDS turns the whole matcher off, so even a bare ls gets no decision.
    p.checker.updateState(SharedPermissions.RUN_SAFE_COMMANDS) { PermissionState.STATE_DENIED }
    assertNone("ls")
  }

  @Test
  fun `PowerShell and command prompt forms are read`() {
    assertApproved("Get-Content -Path f.txt", POWER_SHELL)
    assertApproved("Get-ChildItem -Recurse src", POWER_SHELL)
    // An unknown flag leaves the part unmatched rather than being ignored.
    assertNone("Get-ChildItem -Bogus", POWER_SHELL)
    assertApproved("type f.txt", CMD)
    assertApproved("dir /b /s src", CMD)
    assertApproved("findstr /s foo", CMD)
    // A %VAR% expansion in the command prompt dialect withholds approval, even for type.
    assertNone("type %USERPROFILE%\\x", CMD)
  }

  @Test
  fun `device commands depend on device access`() {
    assertEquals(
      "The `adb install` command is automatically approved because you have granted device access, and it modifies the device.",
      safe("adb install x.apk").rationale,
    )
    // With device access back at ASK, only the adb forms that query the device stay approved;
    // installing and removing files drop to no decision.
    p.checker.updateState(SharedPermissions.DEVICE_ACCESS) { PermissionState.STATE_ASK }
    assertApproved("adb shell wm size")
    assertApproved("adb devices")
    assertNone("adb shell rm x")
    assertNone("adb install x.apk")
  }

  @Test
  fun `xargs runs a safe command on the files the previous part listed`() {
    // xargs is only judged as part of a whole pipeline through the execute permission. The
    // rationale then holds one line per part, and its last line belongs to xargs. Alone, or with
    // -a reading arguments from a file, xargs falls back to ASK.
    val result = p.command("find src -name A.kt | xargs grep class")
    assertEquals(
      "The `xargs` command is automatically approved because it runs a safe command on files from the previous command in the pipeline.",
      result.rationale?.lines()?.last(),
    )
    assertNone("xargs cat")
    assertEquals(PermissionDecision.ASK, p.command("find src -name A.kt | xargs -a f.txt cat").decision)
  }

  @Test
  fun `sed and awk scripts`() {
    // A sed script passes only when every command just prints. A semicolon inside an address regex
    // does not split commands. Substitution, writing to a file, n and e all fail.
    listOf("p", "1,5p", "/foo/p", "\$p", "1p;2p", "/a;b/p").forEach { assertTrue(SafeCommandMatcher.isSafeSedScript(it), it) }
    listOf("s/a/b/", "p;w /srv/x", "n", "e ls").forEach { assertFalse(SafeCommandMatcher.isSafeSedScript(it), it) }
    // An awk script passes only as a single pattern-less print or printf action, and a semicolon
    // inside a string does not count as a second statement.
    listOf("{print}", "{print \$1, \$NF}", "{printf \"%s\\n\", \$2}", "{print \"a;b\"}", "{print 'x'}")
      .forEach { assertTrue(SafeCommandMatcher.isSafeAwkScript(it), it) }
    // Output redirection, system, a BEGIN block and two statements in one action each make the awk
    // script fail.
    listOf("{print \$1 > \"out\"}", "{system(\"ls\")}", "BEGIN{print 1}", "{print \$1; print \$2}")
      .forEach { assertFalse(SafeCommandMatcher.isSafeAwkScript(it), it) }
  }
}
