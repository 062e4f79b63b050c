/*
 * Checks that ToolsProvider lists the file tools, and that a text call parsed by CallParser runs
 * them against a real file. One call reads with an end line, and one call replaces text and the
 * edit lands on disk.
 */
package com.google.aiplugin.agents.tools

import com.android.studio.ml.bot.commands.CallParser
import com.google.aiplugin.agents.ToolsProvider
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ToolsRegistrationTest {
  @Test
  fun `the plug-in registers the file tools, and typed calls run them`() = TestProject(mapOf("a.txt" to "l1\nl2\nl3\n")).use { p ->
    val names = ToolsProvider.getTools(p.project).map { it.name }
    val fileTools = listOf("read_file", "read_file_outline", "find_declaration", "find_usages", "replace_file_content", "multi_replace_file_content", "write_file")
    assertTrue(names.containsAll(fileTools), names.toString())
    assertEquals("l1\nl2", runBlocking { CallParser(p.project, "read_file(\"${p.path("a.txt")}\", endLine = 2)").execute() }.message)
    // The edit replaces only the text l2, leaving the other lines and the final newline untouched.
    val replace = "replace_file_content(\"${p.path("a.txt")}\", {targetContent=\"l2\", replacementContent=\"two\", endLine=2})"
    runBlocking { CallParser(p.project, replace).execute() }
    assertEquals("l1\ntwo\nl3\n", java.io.File(p.path("a.txt")).readText())
  }
}
