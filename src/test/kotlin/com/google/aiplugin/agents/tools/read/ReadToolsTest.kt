/*
 * Covers the two file-reading tools. ReadFileTool is tested reading whole files and 1-based
 * inclusive line ranges, along with its error statuses. ReadFileOutlineTool is tested for its
 * first page and its paging. Each test builds a TestProject with the files it needs and closes it
 * with use. Reading also stores a checksum of the whole text in the invocation's document tracker,
 * whatever range was asked for.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.AgentDocumentTracker
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.tools.TestProject
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ReadToolsTest {
  @Test
  fun `reads a file whole and by 1-based line range, remembering the whole text's checksum`() = TestProject(mapOf("a.txt" to "l1\nl2\nl3\n")).use { p ->
    val tool = ReadFileTool()
    assertEquals("l1\nl2\nl3\n", p.call(tool, ReadFileArgs(p.path("a.txt"))).message)
    assertEquals("l2\nl3", p.call(tool, ReadFileArgs(p.path("a.txt"), 2, 3)).message)
    // An open or too large end reads to the end of the document, whose last line is the empty one.
    assertEquals("l2\nl3\n", p.call(tool, ReadFileArgs(p.path("a.txt"), 2, 100)).message)
    // A negative start is read as the beginning of the file.
    assertEquals("l1", p.call(tool, ReadFileArgs(p.path("a.txt"), -1, 1)).message)
    // The stored checksum is of the full text, even though the last reads were partial.
    assertEquals(AgentDocumentTracker.calculateChecksum("l1\nl2\nl3\n"), p.context.invocationContext.documentTracker.getChecksum(p.path("a.txt")))
  }

  @Test
  fun `a bad range, a missing file and excluded files give their error statuses`() = TestProject(
    mapOf("a.txt" to "l1\n", ".aiexclude" to "secret.txt\n", "secret.txt" to "s", ".gitignore" to "out/\n", "out/b.txt" to "b"),
  ).use { p ->
    val handler = ReadFileTool().createHandler(p.context, ReadFileArgs(p.path("a.txt"), 10, -1))
    val badRange = runBlocking { handler.handle() }
    assertEquals("line range specified is invalid", badRange.error)
    assertEquals(ToolExecutionStatus.ERR_INVALID_LINE_RANGE, badRange.status)
    // The handler's state also ends as an Error carrying the same status.
    assertEquals(ToolExecutionStatus.ERR_INVALID_LINE_RANGE, assertIs<ReadFileHandlerState.Error>(handler.state.value).status)
    val outside = File.createTempFile("outside", ".txt").apply { deleteOnExit() }
    // Each path fails for a different reason: no such file, listed in .aiexclude, under an ignored
    // folder, or outside the project folder.
    for ((path, status) in listOf(
      p.path("missing.txt") to ToolExecutionStatus.ERR_FILE_NOT_FOUND,
      p.path("secret.txt") to ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
      p.path("out/b.txt") to ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE,
      outside.path to ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
    )) {
      assertEquals(status, p.call(ReadFileTool(), ReadFileArgs(path)).status, path)
    }
  }

  @Test
  fun `reads a file's outline with the content on the first page`() = TestProject(
    mapOf("src/Shapes.kt" to "package shapes\n\n/** A shape. */\nclass Circle(val r: Double) {\n  fun area(): Double {\n    val square = r * r\n    return Math.PI * square\n  }\n}\n\nfun unit() = Circle(1.0)\n"),
  ).use { p ->
    val handler = ReadFileOutlineTool().createHandler(p.context, ReadFileOutlineArgs(p.path("src/Shapes.kt")))
    val text = runBlocking { handler.handle() }.message!!
    // The twelve total lines include the empty line after the final newline. The first page shows
    // the file content before the outline.
    assertTrue(text.startsWith("Total lines: 12\nTotal outline items: 4\n\nFile content:\n```\npackage shapes\n"), text)
    // Locals inside function bodies are not outline items.
    assertTrue(text.endsWith("Outline items (offset 0):\n- Circle (Lines 3-9)\n- Circle.r (Lines 4-4)\n- Circle.area (Lines 5-8)\n- unit (Lines 11-11)\n"), text)
    // The four outline items are the class, its property r, its method and the top-level function.
    assertEquals(4, handler.totalItems.value)
  }

  @Test
  fun `pages the outline by 100 items and refuses a directory`() = TestProject(
    mapOf("Many.kt" to (0 until 120).joinToString("") { "val v$it = $it\n" }),
  ).use { p ->
    val first = p.call(ReadFileOutlineTool(), ReadFileOutlineArgs(p.path("Many.kt"))).message!!
    assertTrue(first.contains("- v99 (Lines 100-100)\n") && !first.contains("- v100 "), first)
    // The first page ends with the count of items left over, here 120 minus 100.
    assertTrue(first.endsWith("\n... and 20 more items."), first)
    // An offset of 100 starts the second page, which leaves out the file content.
    val second = p.call(ReadFileOutlineTool(), ReadFileOutlineArgs(p.path("Many.kt"), 100)).message!!
    assertFalse(second.contains("File content:"))
    assertTrue(second.endsWith("Outline items (offset 100):\n" + (100 until 120).joinToString("") { "- v$it (Lines ${it + 1}-${it + 1})\n" }), second)
    // A directory path yields ERR_FILE_IS_DIRECTORY instead of an outline.
    val directory = p.call(ReadFileOutlineTool(), ReadFileOutlineArgs(p.dir.path))
    assertEquals(ToolExecutionStatus.ERR_FILE_IS_DIRECTORY, directory.status)
  }
}
