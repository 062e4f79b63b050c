/*
 * Tests the declaration and usage search tools against a temporary project that TestProject builds
 * from a map of relative paths to file texts. Some tests drive a tool's handler directly, to see
 * its JSON message, the results it lists and what a click on one of them opens. Others use p.call
 * and check only the returned message, error and status. The shared fixture puts a documented
 * class with a counter and a method in package a and a caller in package b. Together the two files
 * give a declaration, a field write, a field read and a comment mention to find.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.tools.TestProject
import com.google.gson.JsonParser
import com.intellij.openapi.fileEditor.FileEditorManager
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SearchToolsTest {
  private val files = mapOf(
    "src/a/Greeter.kt" to """
      |package a
      |
      |/** Says hello. */
      |class Greeter {
      |  var count = 0
      |
      |  fun greet(name: String): String {
      |    count += 1 // count greetings
      |    return "Hello, " + name
      |  }
      |}
      |""".trimMargin(),
    "src/b/Main.kt" to """
      |package b
      |
      |import a.Greeter
      |
      |fun main() {
      |  val greeter = Greeter()
      |  println(greeter.greet("x"))
      |  println(greeter.count)
      |}
      |""".trimMargin(),
  )

  @Test
  fun `finds the declaration of a symbol with its path, line, qualified name and text`() = TestProject(files).use { p ->
    val handler = FindDeclarationTool().createHandler(p.context, FindDeclarationTool.Args("Greeter"))
    // handle is a suspend function, hence runBlocking; a single match comes back as one JSON
    // object rather than an array.
    val result = JsonParser.parseString(runBlocking { handler.handle() }.message).asJsonObject
    assertEquals(p.path("src/a/Greeter.kt"), result["containingFile"].asString)
    // The line number is 1-based and points at the class line, not at the KDoc above it.
    assertEquals(4, result["lineNumber"].asInt)
    assertEquals("a.Greeter", result["fullyQualifiedName"].asString)
    // The declaration text starts at its doc comment and runs to the closing brace of the class.
    assertTrue(result["text"].asString.startsWith("/** Says hello. */\nclass Greeter {\n"))
    assertTrue(result["text"].asString.endsWith("    return \"Hello, \" + name\n  }\n}"))
    assertEquals("class", result["type"].asString)
    // The chat lists the result with its line, and a click opens the file there (0-based in the editor).
    val listed = handler.searchResults.value.single()
    // A SearchResult holds the absolute path, the project-relative path, the 1-based line and the
    // text of that line.
    assertEquals(SearchResult(p.path("src/a/Greeter.kt"), "src/a/Greeter.kt", 4, "class Greeter {"), listed)
    handler.onResultClick(listed)
    val file = FileEditorManager.getInstance(p.project).selectedFile!!
    assertEquals(p.path("src/a/Greeter.kt") to 3, file.path to FileEditorManager.getInstance(p.project).caretLine(file))
  }

  /**
   * The extra files add a top-level greet in package c and one in the default package under
   * secret/, which .aiexclude excludes.
   */
  @Test
  fun `resolves the symbol where the context file uses it, or reports why it cannot`() = TestProject(
    files + mapOf("src/c/Other.kt" to "package c\n\nfun greet() = 1\n", ".aiexclude" to "secret/\n", "secret/S.kt" to "fun greet() = 2\n"),
  ).use { p ->
    val byName = p.call(FindDeclarationTool(), FindDeclarationTool.Args("greet")).message!!
    // A declaration in an excluded file is listed without its text.
    assertEquals(
      listOf("a.Greeter#greet", "c.greet", "greet"),
      JsonParser.parseString(byName).asJsonArray.map { it.asJsonObject["fullyQualifiedName"].asString }.sorted(),
    )
    // Of the three matches, the one in secret/ keeps its name and position, but its text is
    // replaced by the marker.
    assertTrue(byName.contains("\"text\": \"<blocked_by_aiexclude>\""), byName)
    // The arguments are the name, a snippet of the code that uses it and the file holding that
    // snippet, so the bare name resolves to the method on Greeter.
    val inContext = p.call(FindDeclarationTool(), FindDeclarationTool.Args("greet", "greeter.greet(", p.path("src/b/Main.kt"))).message
    val result = JsonParser.parseString(inContext).asJsonObject
    assertEquals("a.Greeter#greet", result["fullyQualifiedName"].asString)
    assertEquals(7, result["lineNumber"].asInt)
    // With no match the message is plain text, not JSON.
    assertEquals("No matches found", p.call(FindDeclarationTool(), FindDeclarationTool.Args("Missing")).message)
    // A context file under an excluded path is refused with its own status before any lookup is
    // reported.
    val blocked = p.call(FindDeclarationTool(), FindDeclarationTool.Args("greet", "", p.path("secret/S.kt")))
    assertEquals(ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE, blocked.status)
    // A context file that does not exist gives the generic error status.
    assertEquals(ToolExecutionStatus.ERROR_OCCURRED, p.call(FindDeclarationTool(), FindDeclarationTool.Args("x", "", p.path("nope.kt"))).status)
  }

  /**
   * Each of the three files declares `shared` in its own package, p1 to p3.
   */
  @Test
  fun `writes declarations beyond the limit to a JSONL file`() = TestProject(
    (1..3).associate { "src/F$it.kt" to "package p$it\n\nval shared = $it\n" },
  ).use { p ->
    val text = p.call(FindDeclarationTool(maxResults = 2), FindDeclarationTool.Args("shared")).message!!
    // With maxResults 2 the message begins with the total count, and its second line is the path
    // of the JSONL file.
    assertTrue(text.startsWith("There are 3 declarations. You can obtain the full list by reading the JSONL file\n"), text)
    val jsonl = File(text.lines()[1]).readLines()
    // The JSONL file holds all three declarations, one JSON object per line.
    assertEquals(listOf("p1.shared", "p2.shared", "p3.shared"), jsonl.map { JsonParser.parseString(it).asJsonObject["fullyQualifiedName"].asString })
    // After the header comes a JSON array cut to maxResults entries.
    assertEquals(2, JsonParser.parseString(text.substringAfter("Here are the first 2 declarations:\n")).asJsonArray.size())
  }

  @Test
  fun `finds usages with their files, lines and types, most prominent first`() = TestProject(files).use { p ->
    val usages = JsonParser.parseString(p.call(FindUsagesTool(), FindUsagesTool.Args("count")).message).asJsonArray.map { it.asJsonObject }
    assertEquals(
      listOf(
        Triple("Value write", "src/a/Greeter.kt", 8),
        Triple("Value read", "src/b/Main.kt", 8),
        Triple("Usage in comments", "src/a/Greeter.kt", 8),
      ),
      usages.map { Triple(it["type"].asString, it["file"].asString.removePrefix(p.dir.path + "/"), it["lineNumber"].asInt) },
    )
    // lineText is the source line without its leading indentation.
    assertEquals("count += 1 // count greetings", usages[0]["lineText"].asString)
    // The type filter "read" keeps only the `println(greeter.count)` usage in Main.kt.
    val reads = p.call(FindUsagesTool(), FindUsagesTool.Args("count", type = "read")).message!!
    assertEquals(1, JsonParser.parseString(reads).asJsonArray.size())
    // A declared symbol with no usages gives an empty array, unlike the search for declarations,
    // which answers in words.
    assertEquals("[]", p.call(FindUsagesTool(), FindUsagesTool.Args("main")).message)
    val unknown = p.call(FindUsagesTool(), FindUsagesTool.Args("Missing"))
    // A name that matches no declaration is an error, not an empty list.
    assertEquals("failed to identify the target declaration" to ToolExecutionStatus.ERROR_OCCURRED, unknown.error to unknown.status)
  }
}
