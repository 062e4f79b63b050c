/*
 * Tests CallParser, which reads a tool call written as name(arguments), finds the tool among
 * registered ToolsProvider extensions or MCP servers and runs it. JoinTool is registered when the
 * test class is built and unregistered after each test, and echoes its arguments so a run shows
 * what reached it. The arguments helper parses only a parenthesised list, matched against Args'
 * constructor parameters or against none, so names, positions and types can be checked apart from
 * lookup. Failures are IllegalStateException messages that carry the input and an offset.
 */
package com.android.studio.ml.bot.commands

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.mcp.McpHost
import com.google.aiplugin.mcp.TestMcpServer
import com.google.aiplugin.mcp.local.McpLocalTransport
import com.google.aiplugin.mcp.tools.qualifiedName
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.client.Client
import java.nio.file.Files
import kotlin.reflect.full.primaryConstructor
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class CallParserTest {
  /**
   * Parameters of each kind a value can map to: Int, String, a list of strings, and Double, Long
   * and nullable Double with defaults.
   */
  class Args(val a: Int, val b: String, val c: List<String>, val d: Double = 0.0, val e: Long? = null, val f: Double? = null)

  class JoinTool : Tool<Args> {
    override val name = "join"

    override fun getRunningDisplayText(args: Args) = ""

    override fun getCompletedDisplayText(args: Args) = ""

    override fun createHandler(context: ToolContext, args: Args) = object : ToolHandler {
      // d is printed too, so a run shows its default 0.0 when the call leaves it out.
      override suspend fun handle() = Response.success("${args.a} ${args.b} ${args.c} ${args.d}")
    }
  }

  private val project = Project(Files.createTempDirectory("calls").toString())
  private val tool = JoinTool().also { ToolsProvider.EP_NAME.point.registerExtension(it) }
  /**
   * The primary constructor's parameters supply the names and types used to match arguments by
   * name and position.
   */
  private val parameters = Args::class.primaryConstructor!!.parameters

  init {
    // The chat's model is the LLM stand-in, which reads its replies from this file.
    System.setProperty("llm.script", Files.createTempFile("script", ".txt").toString())
  }

  @AfterTest
  fun unregister() = ToolsProvider.EP_NAME.point.unregisterExtension(JoinTool::class.java)

  private fun arguments(call: String, withParameters: Boolean = true) =
    CallParser(project, call).parseArguments(if (withParameters) parameters else emptyList())

  @Test
  fun `parses a call and runs it against the project`() = runBlocking {
    val parser = CallParser(project, """join(a=1, "x", [ "p", "q" ],) and more""")
    // a=1 names the first parameter, the next two fill b and c by position, and neither the
    // trailing comma nor the text after the closing parenthesis changes the result.
    assertEquals(tool to mapOf("a" to 1, "b" to "x", "c" to listOf("p", "q")), parser.parse())
    assertEquals("1 x [p, q] 0.0", parser.execute().text)
  }

  @Test
  fun `reads values by parameter name, position and type`() {
    // d is a Double, so 3 becomes 3.0; 8, the second argument, lands on b, the second parameter,
    // by position and comes back as the Int 8.
    assertEquals(mapOf("d" to 3.0, "b" to 8), arguments("(d=3, 8)"))
    // zz matches no parameter yet keeps its name, with 7 read as a Long; the string then takes b
    // by position although no comma separates it.
    assertEquals(mapOf("zz" to 7L, "b" to "s"), arguments("(zz=7 's')"))
    // The nullable Long and Double parameters give 5 as a Long and 2.5 as a Double.
    assertEquals(mapOf("e" to 5L, "f" to 2.5), arguments("(e=5, f=2.5)"))
    // With no parameters the arguments are named arg0, arg1 and arg2 by position, whole numbers
    // come back as Longs, and [] is an empty list.
    assertEquals(mapOf("arg0" to 1L, "arg1" to 2.5, "arg2" to listOf<String>()), arguments("(1, 2.5, [])", false))
    // Both quote kinds are read, with \' and \n escapes, and each kind holds the other quote
    // unescaped.
    assertEquals(mapOf("arg0" to "it's", "arg1" to "a\nb", "arg2" to "a\"b"), arguments("""('it\'s', "a\nb", 'a"b')""", false))
  }

  @Test
  fun `reports bad input with its offset`() = runBlocking {
    fun failure(call: String) = assertFailsWith<IllegalStateException> { arguments(call) }.message
    // Each message repeats the input and gives an offset into it, which can lie just past the
    // token at fault: in (a=b) b starts at 3 and 4 is reported.
    assertEquals("Couldn't parse (#); around offset 1: Unexpected token #", failure("(#)"))
    assertEquals("Couldn't parse (a=b); around offset 4: Unexpected argument b", failure("(a=b)"))
    assertEquals("""Couldn't parse (["a" "b"]); around offset 9: Expected comma after argument""", failure("""(["a" "b"])"""))
    // A number inside brackets fails on its NUMBER token, unlike the string lists above.
    assertEquals("Couldn't parse ([1]); around offset 3: Unexpected token type NUMBER in [] list", failure("([1])"))
    // A trailing backslash ends the input inside a string.
    assertFailsWith<IllegalStateException> { arguments("""("abc\""") }
    // An unknown tool name fails with offset 4, the position of the opening parenthesis after
    // nope.
    assertEquals(
      "Couldn't parse nope(1); around offset 4: Couldn't find a tool named `nope` - check /tools",
      assertFailsWith<IllegalStateException> { CallParser(project, "nope(1)").parse() }.message,
    )
    // A bare name with no parentheses gets as far as execution, where the null project fails it at
    // offset 0.
    assertEquals(
      "Couldn't parse join; around offset 0: Project must be set for execution",
      assertFailsWith<IllegalStateException> { CallParser(null, "join").execute() }.message,
    )
  }

  @Test
  fun `finds an MCP tool by its qualified or plain name and calls its server`() = runBlocking {
    // Both servers offer a tool with the same plain name, so the calls below show which server
    // each form of the name reaches.
    val first = TestMcpServer("first", mapOf("echo" to "echoes"))
    val second = TestMcpServer("second", mapOf("echo" to "echoes"))
    // Each server gets a linked in-process transport pair, with the server on one end and a client
    // on the other.
    val clients = listOf(first, second).map { server ->
      val (clientSide, serverSide) = McpLocalTransport().createTransportPair()
      server.server.connect(serverSide)
      Client(Implementation("test", "1.0")).apply { connect(clientSide) }
    }
    // The project's McpHost is replaced by one that lists these two clients, has an empty tool map
    // and forwards each call straight to the given client.
    project.services.replace(McpHost::class.java, object : McpHost {
      override val clients = clients
      override val tools = emptyMap<io.modelcontextprotocol.kotlin.sdk.Tool, Client>()

      override suspend fun callTool(client: Client, tool: io.modelcontextprotocol.kotlin.sdk.Tool, arguments: Map<String, Any?>) =
        client.callTool(tool.name, arguments)!!
    })
    // qualifiedName ties the tool to the second client, so a call by this name can only reach the
    // second server.
    val secondEcho = clients[1].listTools().tools.single().qualifiedName(clients[1])

    CallParser(project, """$secondEcho("hi")""").execute()
    CallParser(project, """echo(text="there")""").execute()
    // The qualified call reached the second server with its positional argument named arg0, while
    // the plain echo reached the first server with its named argument.
    assertEquals(listOf("""{"arg0":"hi"}"""), second.calls.map { it.toString() })
    assertEquals(listOf("""{"text":"there"}"""), first.calls.map { it.toString() })
  }
}
