/*
 * Drives DefaultReadFileOutlineToolHandler against a temp file outside a temp project directory,
 * so the read stops to ask for permission. startTheCall registers the permission flag, starts
 * handle() on Dispatchers.Default and polls until the handler's state reports AskForPermission.
 * Only then does it compose the call's view and PermissionStatusLabel, both bound to the same
 * handler. Each test clicks one choice in that UI, checks the status stored in the shared
 * DefaultApprovalProvider, waits for the call, and checks what the screen says afterwards. stop
 * removes the flag again after each test.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.google.aiplugin.agents.tools.DefaultApprovalProvider
import com.google.aiplugin.agents.tools.SessionStorage
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.read.DefaultReadFileOutlineToolHandler
import com.google.aiplugin.agents.tools.read.ReadFileOutlineArgs
import com.google.aiplugin.agents.tools.read.ReadFileOutlineTool
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** A read of a file outside the project asks for permission; the chat's panel answers it. */
class PermissionApprovalTest {
  @get:Rule val rule = createComposeRule()

  private val flags = object : StudioBotFlags {
    override fun isPermissionModelEnabled() = true
  }
  /**
   * The project is a new temp directory and the notes file is created directly in the temp root,
   * so the file lies outside the project.
   */
  private val project = Project(Files.createTempDirectory("project").toString())
  private val outside = Files.createTempFile("notes", ".txt").toFile().apply { writeText("hello\n") }
  /**
   * The same provider instance goes into the handler below; the tests read its approvalStatus to
   * see which choice was recorded.
   */
  private val provider = DefaultApprovalProvider()
  private val args = ReadFileOutlineArgs(outside.absolutePath)
  /**
   * Builds a handler for the same file read; each call gets its own temp session directory and its
   * own invocation context named "session".
   */
  private fun handler(provider: DefaultApprovalProvider) = DefaultReadFileOutlineToolHandler(
    ToolContext(
      project,
      PermissionChecker(project),
      provider,
      InvocationContext.create(project, "session", null),
      SessionStorage(Files.createTempDirectory("session").toFile()),
    ),
    LocalFileSystem.getInstance(),
    args,
  )
  private val handler = handler(provider)
  /**
   * Set in startTheCall and awaited by the tests once the user's choice is made.
   */
  private lateinit var call: Deferred<Response>

  @Before
  fun startTheCall() {
    StudioBotFlags.EP_NAME.point.registerExtension(flags)
    // handle() runs on a background dispatcher because it suspends until someone answers the
    // permission request.
    call = CoroutineScope(Dispatchers.Default).async { handler.handle() }
    // Polls every 20 ms until the handler's state shows AskForPermission, so the UI is composed
    // with the prompt already pending.
    runBlocking { withTimeout(10_000) { while (handler.state.value.approvalStatus !is ApprovalStatus.AskForPermission) Thread.sleep(20) } }
    rule.setContent {
      Column {
        // The call view and the status label watch the same handler, so both show the same
        // approval state.
        DefaultToolCallWithApproval(ComposeChunk.ToolCall(ReadFileOutlineTool(), args, null), handler)
        PermissionStatusLabel(handler)
      }
    }
  }

  @After
  fun stop() {
    StudioBotFlags.EP_NAME.point.unregisterExtension(flags::class.java)
  }

  @Test
  fun singleRunApprovesTheCall() {
    // The call's header and the inline label both say what is pending.
    rule.onAllNodesWithText("Permission required").assertCountEquals(2)
    // Single Run approves only this call.
    rule.onNodeWithText("Single Run").performClick()
    assertEquals(ApprovalStatus.ManuallyApproved, provider.approvalStatus)
    // Once approved, the handler finishes and the pending labels disappear.
    runBlocking { withTimeout(10_000) { call.await() } }
    rule.onAllNodesWithText("Permission required").assertCountEquals(0)
  }

  @Test
  fun allowingForTheProjectKeepsTheApprovalForLaterCalls() {
    // Allow For Project records the approval as ManuallyApproved too; the difference from Single
    // Run shows in the later call below.
    rule.onNodeWithText("Allow For Project").performClick()
    assertEquals(ApprovalStatus.ManuallyApproved, provider.approvalStatus)
    runBlocking { withTimeout(10_000) { call.await() } }
    // A later read of the same file is approved by the stored state: it ends although its provider
    // is never answered.
    val later = handler(DefaultApprovalProvider())
    runBlocking { withTimeout(10_000) { later.handle() } }
    // The later handler also ends up ManuallyApproved, though its own provider was never clicked.
    assertEquals(ApprovalStatus.ManuallyApproved, later.state.value.approvalStatus)
  }

  @Test
  fun denyingRejectsTheCallAndSaysSo() {
    // Denied stores Rejected; the call then finishes with an error response, and both the header
    // and the label say so.
    rule.onNodeWithText("Denied").performClick()
    assertEquals(ApprovalStatus.Rejected, provider.approvalStatus)
    val response = runBlocking { withTimeout(10_000) { call.await() } }
    assertTrue(response.status.isError)
    rule.onAllNodesWithText("Permission denied").assertCountEquals(2)
  }
}
