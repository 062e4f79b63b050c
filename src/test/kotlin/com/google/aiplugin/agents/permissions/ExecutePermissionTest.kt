/*
 * Checks the decisions ExecutePermission makes on shell command lines in a small TestProject,
 * whether approve, deny or ask, and the rationale it gives. allow() stores the allowed and denied
 * command lists before a case. Deny entries are checked against every command in a line, including
 * after &&, inside brace expansions and behind wrapper commands whose flag values are skipped.
 * Later tests cover the working directory carried by cd, and the approval dialog that stores allow
 * entries or bypasses the sandbox.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.sandbox.ShellSandboxSettings
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ExecutePermissionTest {
  private val p = TestProject("src/A.kt" to "class A", "README.md" to "hi")

  /**
   * Replaces the execute state with the given allowed and denied lists.
   */
  private fun allow(vararg commands: String, deny: List<String> = emptyList()) =
    p.checker.updateState(SharedPermissions.EXECUTE_PERMISSION) { ExecutePermissionState(commands.toList(), deny) }

  @Test
  fun `a read-only command on project files is approved and others ask`() {
    // ls is approved with no allow list at all, because it only lists a project directory whose
    // listing is already permitted.
    val ls = p.command("ls src")
    assertIs<PermissionDecision.Approved>(ls.decision)
    assertEquals(
      "The `ls` command is automatically approved because it only lists a directory in the project (src), and listing files there is already permitted.",
      ls.rationale,
    )
    assertEquals(PermissionDecision.ASK, p.command("rm -rf build").decision)
  }

  @Test
  fun `deny entries win over everything else`() {
    // Even with "*" allowed, rm and sudo are denied wherever they appear: after &&, as the command
    // itself, inside {rm,ls}, and after env with an assignment.
    allow("*", deny = listOf("rm", "sudo"))
    assertIs<PermissionDecision.Denied>(p.command("ls && rm a").decision)
    assertIs<PermissionDecision.Denied>(p.command("sudo ls").decision)
    assertIs<PermissionDecision.Denied>(p.command("{rm,ls} x").decision)
    assertIs<PermissionDecision.Denied>(p.command("env FOO=1 rm x").decision)
  }

  @Test
  fun `wrappers are recognised by path and their flag values are skipped`() {
    allow("nice", "make", "env", deny = listOf("rm"))
    // The value 5 of nice's -n is skipped, so make is the command that is checked.
    assertIs<PermissionDecision.Approved>(p.command("nice -n 5 make").decision)
    // env given by path is still treated as a wrapper, and python is not allowed, so the line
    // asks. With rm behind env, sudo -u root, env -C or xargs -a, the deny applies.
    assertEquals(PermissionDecision.ASK, p.command("/usr/bin/env python x.py").decision)
    for (line in listOf("/usr/bin/env rm x", "sudo -u root rm x", "env -C sub rm x", "xargs -a list.txt rm")) {
      assertIs<PermissionDecision.Denied>(p.command(line).decision, line)
    }
  }

  @Test
  fun `a wildcard allow never covers special characters, destructive find or sensitive variables`() {
    // A "*" allow approves plain commands, but redirection, find -delete, a PATH assignment and
    // command substitution all ask.
    allow("*")
    assertEquals("You have already allowed the command `make`.", p.command("make").rationale)
    for (line in listOf("make > out", "find . -delete", "PATH=/srv make", "\$(echo rm) x")) {
      assertEquals(PermissionDecision.ASK, p.command(line).decision, line)
    }
  }

  @Test
  fun `allow entries match by command and argument prefix`() {
    // An entry matches the command plus leading arguments with options such as -C src skipped. So
    // "git status" covers "git -C src status -s" but not "git stash", "/usr/bin/make" does not
    // cover bare make, and -c with a config value asks.
    allow("git status", "/usr/bin/make")
    assertIs<PermissionDecision.Approved>(p.command("git -C src status -s").decision)
    assertEquals(PermissionDecision.ASK, p.command("git stash").decision)
    assertEquals(PermissionDecision.ASK, p.command("make").decision)
    assertIs<PermissionDecision.Approved>(p.command("/usr/bin/make all").decision)
    assertEquals(PermissionDecision.ASK, p.command("git -c core.pager=less status").decision)
  }

  @Test
  fun `plain assignments pass but a bare export that prints the environment asks`() {
    // Assignments alone are approved. A bare export prints the environment and LD_PRELOAD is
    // sensitive, so both ask.
    assertIs<PermissionDecision.Approved>(p.command("FOO=bar").decision)
    assertIs<PermissionDecision.Approved>(p.command("export FOO=bar").decision)
    assertEquals(PermissionDecision.ASK, p.command("export").decision)
    assertEquals(PermissionDecision.ASK, p.command("export LD_PRELOAD=/x.so").decision)
  }

  @Test
  fun `cd carries the working directory to later parts`() {
    // cd src makes cat A.kt resolve inside src, and the result reports src as the new working
    // directory.
    val result = p.command("cd src && cat A.kt")
    assertIs<PermissionDecision.Approved>(result.decision)
    assertEquals(p.file("src"), result.newWorkDir)
    val sh = ShellDialect.SH
    assertEquals(p.file("src"), ExecutePermission.calculateNewWorkDir(listOf("cd", "src", "&&", "b"), sh, p.dir))
    // A bare cd goes to the home directory. cd -, a line without cd, and CMD's bare cd or drive
    // change all give null.
    assertEquals(File(System.getProperty("user.home")).canonicalFile, ExecutePermission.calculateNewWorkDir(listOf("cd"), sh, p.dir))
    assertNull(ExecutePermission.calculateNewWorkDir(listOf("cd", "-"), sh, p.dir))
    assertNull(ExecutePermission.calculateNewWorkDir(listOf("ls", "x"), sh, p.dir))
    assertNull(ExecutePermission.calculateNewWorkDir(listOf("cd"), ShellDialect.CMD, p.dir))
    assertNull(ExecutePermission.calculateNewWorkDir(listOf("cd", "D:"), ShellDialect.CMD, p.dir))
  }

  @Test
  fun `the prompt offers allow-list entries and stores the ticked ones`() {
    // Each of the two commands gets an allow-list checkbox, and python is flagged as powerful.
    val request = SharedPermissions.EXECUTE_PERMISSION.request("make build && python x.py", workDir = p.dir)
    val options = request.getApprovalOptions(p.context)
    assertEquals(listOf("Allow", "Cancel and do not allow"), options.options.map { it.label })
    val allow = options.options.first()
    assertTrue(allow.default)
    assertEquals(
      listOf("Add **`make`** to allow list", "Add **`python`** to allow list (**caution: powerful command**)"),
      allow.checkboxes.map { it.label },
    )
    // Ticking only make stores only make, which then approves "make test" by prefix.
    allow.checkboxes.first().checked.value = true
    assertEquals(PermissionDecision.APPROVED, allow.handle())
    assertEquals(listOf("make"), p.executeState().allowedCommands)
    assertIs<PermissionDecision.Approved>(p.command("make test").decision)
  }

  @Test
  fun `a sandboxed run offers to bypass the sandbox`() {
    val sandbox = ShellSandboxSettings.getInstance()
    sandbox.useSandbox = true
    // The setting is reset in finally so later tests run without the sandbox.
    try {
      val request = SharedPermissions.EXECUTE_PERMISSION.request("bash", workDir = p.dir)
      val allow = request.getApprovalOptions(p.context).options.first()
      assertEquals(listOf("and bypass sandbox"), allow.checkboxes.map { it.label })
      allow.checkboxes.single().checked.value = true
      allow.handle()
      assertTrue(request.bypassSandbox)
    } finally {
      sandbox.useSandbox = false
    }
  }
}
