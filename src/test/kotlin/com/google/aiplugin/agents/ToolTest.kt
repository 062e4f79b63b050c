/*
 * Covers the tool side of the agent. ToolContext combines stored permissions with a
 * UserApprovalProvider into an ApprovalStatus, either at once or after waiting for the user. A
 * tool describes itself from its annotations. Each tool execution status maps onto the model's
 * function-call status and back. The permission tests run with the permission model flag both on
 * and off, and withPermissionModel turns it on by registering a StudioBotFlags extension for the
 * length of a block.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studiobot.agentsdk.tools.ToolArgument
import com.android.studiobot.agentsdk.tools.ToolDescription
import com.android.studiobot.agentsdk.tools.ToolResult
import com.android.tools.idea.studiobot.Content
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.SimplePermission
import com.google.aiplugin.agents.permissions.SimplePermissionState
import com.google.aiplugin.agents.tools.DefaultApprovalProvider
import com.google.aiplugin.agents.tools.SessionStorage
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.intellij.openapi.project.Project
import java.nio.file.Files
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs

class ToolTest {
  private val project = Project(Files.createTempDirectory("project").toString())
  private val permission = SimplePermission("test.run", "run tests", "Runs the tests", BasicToolIcon.EXECUTE)

  /**
   * Each context gets its own PermissionChecker and a SessionStorage in a fresh directory, and the
   * invocation context is given no model.
   */
  private fun context(provider: UserApprovalProvider?) =
    ToolContext(
      project,
      PermissionChecker(project),
      provider,
      InvocationContext.create(project, "session", null),
      SessionStorage(Files.createTempDirectory("session").toFile()),
    )

  /**
   * Writes the decision into the project's permission state, which a context created earlier still
   * reads, as the test below relies on.
   */
  private fun store(decision: PermissionDecision) =
    PermissionChecker(project).updateState(permission) { SimplePermissionState(decision) }

  /**
   * The extension is unregistered in finally so that a failing block does not leave the permission
   * model on for later tests.
   */
  private fun <T> withPermissionModel(block: () -> T): T {
    val point = StudioBotFlags.EP_NAME.point
    val flags = object : StudioBotFlags { override fun isPermissionModelEnabled() = true }
    point.registerExtension(flags)
    try {
      return block()
    } finally {
      point.unregisterExtension(flags::class.java)
    }
  }

  @Test
  fun `the permission model decides from stored permissions without waiting`() = withPermissionModel {
    val context = context(DefaultApprovalProvider())
    // A null request needs no permission and is auto-approved. An undecided permission asks and is
    // listed as missing.
    assertEquals(ApprovalStatus.AutoApproved, context.getPermissionApproval(null))
    val ask = context.getPermissionApproval(permission.request())
    assertIs<ApprovalStatus.AskForPermission>(ask)
    assertEquals(permission, ask.missingPermissions!!.single().permission)

    store(PermissionDecision.APPROVED)
    assertEquals(ApprovalStatus.ManuallyApproved, context.getPermissionApproval(permission.request()))
    store(PermissionDecision.DENIED)
    val updates = mutableListOf<ApprovalStatus>()
    // A stored DENIED resolves without waiting, and the callback receives Rejected twice.
    val decision = runBlocking { context.getAndWaitForPermission(permission.request()) { updates += it } }
    assertEquals(ApprovalStatus.Rejected, decision)
    assertEquals(listOf<ApprovalStatus>(ApprovalStatus.Rejected, ApprovalStatus.Rejected), updates)
  }

  @Test
  fun `an undecided request takes the provider's decision, now or when the user answers`() = runBlocking {
    // With the permission model off and no provider, the call is approved.
    val updates = mutableListOf<ApprovalStatus>()
    // The callback first gets the initial status and then the final one, and here both are
    // AutoApproved.
    assertEquals(ApprovalStatus.AutoApproved, context(null).getAndWaitForPermission(permission.request()) { updates += it })
    assertEquals(listOf<ApprovalStatus>(ApprovalStatus.AutoApproved, ApprovalStatus.AutoApproved), updates)

    // A stored "ask" yields to a decision the provider already holds.
    withPermissionModel {
      // With the flag on and nothing stored, a provider that already holds Rejected decides at
      // once.
      val rejecting = DefaultApprovalProvider(ApprovalStatus.Rejected)
      assertEquals(ApprovalStatus.Rejected, runBlocking { context(rejecting).getAndWaitForPermission(permission.request()) {} })
    }

    updates.clear()
    val provider = DefaultApprovalProvider()
    // UNDISPATCHED runs the coroutine up to its first suspension, so it is already waiting when
    // the checks below run.
    val waiting = async(start = CoroutineStart.UNDISPATCHED) {
      context(provider).getAndWaitForPermission(permission.request()) { updates += it }
    }
    yield()
    assertFalse(waiting.isCompleted)
    // Deferred leaves the request waiting and never reaches the callback. ManuallyApproved
    // completes it.
    provider.setApprovalStatus(ApprovalStatus.Deferred)
    yield()
    assertFalse(waiting.isCompleted)
    provider.setApprovalStatus(ApprovalStatus.ManuallyApproved)
    assertEquals(ApprovalStatus.ManuallyApproved, waiting.await())
    assertEquals(listOf(ApprovalStatus.AskForPermission(null), ApprovalStatus.ManuallyApproved), updates)
  }

  @ToolDescription(
    summary = "Counts words",
    description = "Counts the words of a file.",
    instructions = "Use it on text files.",
    examples = ["count_words(path = \"/a.txt\")", "count_words(path = \"/b.txt\", unique = true)"],
  )
  @ToolResult(description = "The number of words")
  private class CountWordsTool : Tool<CountWordsTool.Args> {
    data class Args(
      @ToolArgument(description = "The file") val path: String,
      @ToolArgument(description = "Count each word once") val unique: Boolean = false,
    )

    override val name = "count_words"

    override fun getRunningDisplayText(args: Args) = "Counting"

    override fun getCompletedDisplayText(args: Args) = "Counted"

    override fun createHandler(context: ToolContext, args: Args) = error("not run")

    /**
     * Overrides the annotation for unique, so its description comes out as "Count repeated words
     * once" rather than the annotation's text.
     */
    override fun getToolArgument(argumentName: String) =
      if (argumentName == "unique") ToolArgument(description = "Count repeated words once") else null
  }

  @ToolDescription(summary = "Echoes", examples = ["echo(text = \"a\")"])
  private class UndescribedTool : Tool<UndescribedTool.Args> {
    data class Args(val text: String)

    override val name = "echo"

    override fun getRunningDisplayText(args: Args) = ""

    override fun getCompletedDisplayText(args: Args) = ""

    override fun createHandler(context: ToolContext, args: Args) = error("not run")
  }

  @Test
  fun `a tool is described with its arguments, result and examples`() {
    // Name and summary, description, instructions, typed arguments, result and examples are
    // separated by blank lines. Two examples take the plural heading.
    assertEquals(
      """
        count_words: Counts words

        Counts the words of a file.

        Use it on text files.

        Arguments:
        * path (string): The file
        * unique (boolean): Count repeated words once

        Returns:
        The number of words

        Examples:
        * count_words(path = "/a.txt")
        * count_words(path = "/b.txt", unique = true)
      """
        .trimIndent(),
      CountWordsTool().describe(includeName = true),
    )
    // brief keeps only the summary.
    assertEquals("Counts words", CountWordsTool().describe(brief = true))
    assertEquals("Echoes\n\nExample:\n* echo(text = \"a\")", UndescribedTool().describe(includeArguments = false))
    val e = assertFailsWith<IllegalStateException> { UndescribedTool().describe() }
    assertEquals("Missing @ToolArgument annotation on parameter text in tool echo", e.message)
  }

  @Test
  fun `every tool status survives the round trip to the model's status`() {
    // The statuses are matched by name in both directions, and the size check rules out extra
    // entries on the model side.
    for (status in Response.ToolExecutionStatus.entries) {
      assertEquals(status.name, status.toFunctionCallResponseStatus().name)
      assertEquals(status, status.toFunctionCallResponseStatus().toToolExecutionStatus())
    }
    assertEquals(Response.ToolExecutionStatus.entries.size, Content.FunctionCallResponse.Status.entries.size)
  }
}
