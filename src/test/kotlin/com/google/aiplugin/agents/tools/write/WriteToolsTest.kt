/*
 * Tests the tools that edit files: replacing chunks in a file, applying several chunks at once,
 * and writing a whole file. Most tests go through p.call on a TestProject and check the message,
 * the status, the reported changed files and the bytes on disk. The chunk-matching rules are
 * tested directly on ReplacementChunkProcessor, with no project at all. A before-write check
 * compares the file with the checksum that the document tracker holds, and the approval provider
 * decides whether a write may go ahead. Feature flags are switched on only for the length of a
 * block by registering a StudioBotFlags extension.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.AgentDocumentTracker
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.tools.DefaultApprovalProvider
import com.google.aiplugin.agents.tools.TestProject
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.read.ReadFileArgs
import com.google.aiplugin.agents.tools.read.ReadFileTool
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class WriteToolsTest {
  /**
   * The defaults of -1 leave the chunk without a line range, and allowMultiple defaults to true,
   * so by default the chunk replaces every match in the file.
   */
  private fun replace(target: String, replacement: String, startLine: Int = -1, endLine: Int = -1, allowMultiple: Boolean = true) =
    ReplacementChunk(target, replacement, startLine, endLine, allowMultiple)

  @Test
  fun `replaces a chunk in a file on disk`() = TestProject(mapOf("a.txt" to "a\nb\nc\n")).use { p ->
    val response = p.call(ReplaceFileContentTool(), ReplaceFileContentArgs(p.path("a.txt"), ReplacementChunkSpec("b", "B")))
    assertEquals("file was written" to ToolExecutionStatus.OK, response.message to response.status)
    // Only the matched text changes; the other lines and the final newline are kept.
    assertEquals("a\nB\nc\n", p.read("a.txt"))
    assertEquals(listOf(false), response.changedFiles.map { it.isNewFile })
    // The trailing newline leaves an empty fourth line, so the hunk covers 4 lines and ends with a
    // blank context line.
    assertEquals("@@ -1,4 +1,4 @@\n a\n-b\n+B\n c\n \n", response.changedFiles.single().diff.diffString)
    // The tracker is updated to the new text, so a later edit by the agent is not taken for an
    // outside change.
    assertEquals(AgentDocumentTracker.calculateChecksum("a\nB\nc\n"), p.context.invocationContext.documentTracker.getChecksum(p.path("a.txt")))
  }

  @Test
  fun `applies several chunks, reports the ones that failed, and fails when none applies`() = TestProject(mapOf("a.txt" to "x\ny\nx\nz\n")).use { p ->
    val partial = p.call(
      MultiReplaceFileContentTool(),
      ReplacementChunkArgs(p.path("a.txt"), listOf(ReplacementChunkSpec("y", "Y"), ReplacementChunkSpec("nothing", "n"))),
    )
    // Failed chunks are reported by their 1-based position, and the chunks that matched are still
    // written.
    assertEquals("Partial edit applied, some replacement blocks could not be applied:\nChunk 2: no occurrences found of targetContent in the file: nothing\nfile was written", partial.message)
    assertEquals("x\nY\nx\nz\n", p.read("a.txt"))
    val failed = p.call(ReplaceFileContentTool(), ReplaceFileContentArgs(p.path("a.txt"), ReplacementChunkSpec("q", "Q")))
    // When no chunk applies the status is an error, and the file on disk is left as it was.
    assertEquals(ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE, failed.status)
    assertTrue(failed.error!!.startsWith("All replacements failed:\nChunk 1: no occurrences found"))
    assertEquals("x\nY\nx\nz\n", p.read("a.txt"))
  }

  @Test
  fun `chunks match within their lines, once unless allowMultiple, and never overlap`() {
    val text = "x\ny\nx\nz\n"
    val config = ApplyReplacementsConfig()
    // Without a range and with allowMultiple, both x lines are replaced.
    assertEquals("w\ny\nw\nz\n", ReplacementChunkProcessor.handleReplaceFileContent(text, listOf(replace("x", "w")), config).finalContent)
    assertEquals("x\ny\nw\nz\n", ReplacementChunkProcessor.handleReplaceFileContent(text, listOf(replace("x", "w", 2, 3, false)), config).finalContent)
    // With two matches and allowMultiple false, the chunk is refused and nothing is changed, so no
    // diff is produced.
    val twice = ReplacementChunkProcessor.handleReplaceFileContent(text, listOf(replace("x", "w", allowMultiple = false)), config)
    assertEquals(text, twice.finalContent)
    assertTrue(twice.errorMessage.startsWith("Chunk 1: found 2 occurrences"), twice.errorMessage)
    assertTrue(twice.diffInfo.diffString.isBlank())
    // A target must lie wholly inside the lines: "y\nx" starts on line 2 but ends on line 3.
    assertTrue(ReplacementChunkProcessor.handleReplaceFileContent(text, listOf(replace("y\nx", "_", 1, 2)), config).errorMessage.isNotBlank())
    // The first chunk turns "y\nx" into "1"; the only "x\nz" in the original shares its x with
    // that target, so the second chunk is refused.
    val overlap = ReplacementChunkProcessor.handleReplaceFileContent(text, listOf(replace("y\nx", "1"), replace("x\nz", "2")), config)
    assertEquals("x\n1\nz\n" to "Chunk 2: targetContent overlaps the target of an earlier chunk", overlap.finalContent to overlap.errorMessage)
    val pastEnd = ReplacementChunkProcessor.handleReplaceFileContent(text, listOf(replace("x", "w", 6, 6)), config)
    assertEquals("Chunk 1: line range 6-6 is invalid; the file has 5 lines", pastEnd.errorMessage)
    // A target with CRLF endings still matches the file's LF text, and the result keeps LF.
    assertEquals("x\ny\nx\nZ\n", ReplacementChunkProcessor.handleReplaceFileContent(text, listOf(replace("z\r\n", "Z\r\n")), config).finalContent)
  }

  /**
   * The flags object turns on the critic for this test only.
   */
  @Test
  fun `with the critic on, an edit reports the errors it introduced`() = withFlags(object : StudioBotFlags {
    override fun isAgentCriticEnabled() = true
  }) {
    TestProject(mapOf("a.kt" to "fun f() {\n  g(\"}\") // )\n}\n")).use { p ->
      val handler = ReplaceFileContentTool().createHandler(p.context, ReplaceFileContentArgs(p.path("a.kt"), ReplacementChunkSpec("\n}", "")))
      val response = runBlocking { handler.handle() }
      assertEquals("file was written, but the edit introduced these problems in a.kt:\n- line 1: ERROR: '{' is not closed", response.message)
      // The handler's final state carries the new problems as bare messages, without line numbers.
      assertEquals(listOf("'{' is not closed"), assertIs<SingleFileEditHandlerState.DiffComputed>(handler.state.value).newErrors)
    }
  }

  @Test
  fun `does not edit a file changed since the agent read it, nor one whose edit the user rejected`() {
    TestProject(mapOf("a.txt" to "a\nb\n")).use { p ->
      p.call(ReadFileTool(), ReadFileArgs(p.path("a.txt")))
      p.write("a.txt", "a\nb\nc\n")
      val response = p.call(ReplaceFileContentTool(), ReplaceFileContentArgs(p.path("a.txt"), ReplacementChunkSpec("b", "B")))
      // Because of the conflict the edit is refused, and the outside change survives.
      assertEquals(ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE, response.status)
      assertEquals("a\nb\nc\n", p.read("a.txt"))
    }
    // This provider rejects every proposal, so the file must stay untouched.
    TestProject(mapOf("a.txt" to "a\nb\n"), DefaultApprovalProvider(ApprovalStatus.Rejected)).use { p ->
      val response = p.call(ReplaceFileContentTool(), ReplaceFileContentArgs(p.path("a.txt"), ReplacementChunkSpec("b", "B")))
      assertEquals("User rejected the proposed change." to ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, response.error to response.status)
      assertEquals("a\nb\n", p.read("a.txt"))
    }
  }

  @Test
  fun `writes a whole file - a new one, an existing one, or nothing when the text is the same`() = TestProject(mapOf("old.txt" to "old\n")).use { p ->
    val created = p.call(WriteFileTool(), WriteFileToolArgs(p.path("dir/new.txt"), "x\n"))
    assertEquals("file was written", created.message)
    assertEquals("x\n", p.read("dir/new.txt"))
    assertEquals(listOf(true), created.changedFiles.map { it.isNewFile })
    val overwritten = p.call(WriteFileTool(), WriteFileToolArgs(p.path("old.txt"), "new\n"))
    assertEquals("new\n" to listOf(false), p.read("old.txt") to overwritten.changedFiles.map { it.isNewFile })
    // When the text is identical nothing is written, and the message says so.
    assertEquals("file already contains the specified content", p.call(WriteFileTool(), WriteFileToolArgs(p.path("old.txt"), "new\n")).message)
  }

  @Test
  fun `a new file that fails the conflict check is not left behind`() = TestProject().use { p ->
    // The agent read the file once; since then it was deleted, so a new file would hide that change.
    p.context.invocationContext.documentTracker.setChecksum(p.path("gone.txt"), 42L)
    // A checksum is on record for a path that has no file now, so the write counts as a conflict.
    assertEquals(ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE, p.call(WriteFileTool(), WriteFileToolArgs(p.path("gone.txt"), "x")).status)
    // The refused write must not leave a new file at that path.
    assertFalse(File(p.path("gone.txt")).exists())
  }

  @Test
  fun `a write outside the project is refused, or with the permission model asks the user`() {
    // This temporary directory lies outside the project's roots.
    val outside = Files.createTempDirectory("outside").toFile()
    TestProject().use { p ->
      val refused = p.call(WriteFileTool(), WriteFileToolArgs(File(outside, "a.txt").path, "x"))
      // Without the permission model, a path outside the project is refused outright.
      assertEquals("file not in project or vcs roots" to ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT, refused.error to refused.status)
    }
    withFlags(object : StudioBotFlags {
      override fun isPermissionModelEnabled() = true
    }) {
      val provider = DefaultApprovalProvider()
      TestProject(approvalProvider = provider).use { p ->
        val handler = WriteFileTool().createHandler(p.context, WriteFileToolArgs(File(outside, "a.txt").path, "x"))
        // handle suspends until the user decides, so it runs in async while the test waits for the
        // ask state, checks that nothing has been written yet, then approves.
        val response = runBlocking {
          val call = async { handler.handle() }
          handler.state.first { it.approvalStatus is ApprovalStatus.AskForPermission }
          assertFalse(File(outside, "a.txt").exists())
          provider.setApprovalStatus(ApprovalStatus.ManuallyApproved)
          call.await()
        }
        assertEquals("file was written", response.message)
        assertEquals("x", File(outside, "a.txt").readText())
        // After approval the handler ends in the state that holds the computed diff.
        assertIs<SingleFileEditHandlerState.DiffComputed>(handler.state.value)
      }
    }
    // The outside directory is removed only when every assertion above has passed.
    outside.deleteRecursively()
  }

  @Test
  fun `writing the implementation plan tells the agent to wait for its approval`() = withFlags(object : StudioBotFlags {
    override fun isPlanningModeEnabled() = true
    override fun isPermissionModelEnabled() = true
  }) {
    val system = Files.createTempDirectory("system").toFile()
    // The system path decides where the session's artifact folder lies, so it is pointed at a
    // temporary directory.
    System.setProperty("idea.system.path", system.path)
    try {
      TestProject().use { p ->
        // The plan goes to the session's artifact folder, where the agent writes without asking.
        val plan = File(system, "agent-artifacts/session/implementation_plan.md")
        val response = p.call(WriteFileTool(), WriteFileToolArgs(plan.path, "# Plan\n"))
        // The write succeeds, but the message tells the agent to wait for the user to approve the
        // plan.
        assertEquals(
          "The implementation plan has been updated, but it has not been approved yet. You must wait for the user to approve the plan before proceeding.",
          response.message,
        )
        assertEquals("# Plan\n", plan.readText())
      }
    } finally {
      // The property is cleared, so other tests in this JVM see the default system path again.
      System.clearProperty("idea.system.path")
      system.deleteRecursively()
    }
  }

  /**
   * Registers flags as an extension for the length of block; removing it by class in finally
   * undoes the registration even when an assertion fails.
   */
  private fun withFlags(flags: StudioBotFlags, block: () -> Unit) {
    StudioBotFlags.EP_NAME.point.registerExtension(flags)
    try {
      block()
    } finally {
      StudioBotFlags.EP_NAME.point.unregisterExtension(flags.javaClass)
    }
  }
}
