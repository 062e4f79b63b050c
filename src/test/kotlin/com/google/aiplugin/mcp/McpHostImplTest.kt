/*
 * Tests the project's MCP host against two SDK servers reached over loopback HTTP. Before each
 * test the application registry is replaced with settings that point at those servers. The host
 * then lists the tools of every server that passes the filters, calls them, and connects when the
 * assistant's tool window is shown. After each test the servers are stopped and an empty registry
 * is installed.
 */
package com.google.aiplugin.mcp

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import io.modelcontextprotocol.kotlin.sdk.TextContent
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class McpHostImplTest {
  /**
   * Per TestMcpServer, boom fails on the server, slow takes 3 s, and every other tool echoes its
   * arguments back.
   */
  private val alpha = TestMcpServer("alpha", mapOf("echo" to "d", "add" to "d", "secret" to "d", "boom" to "d", "slow" to "d"))
  private val beta = TestMcpServer("beta", mapOf("other" to "o", "more" to "m"))
  private val servers = listOf(LoopbackHttpServer(alpha), LoopbackHttpServer(beta))
  private val project = Project(Files.createTempDirectory("project").toString())

  // Other tests in this JVM get no servers.
  @AfterTest
  fun stop() {
    servers.forEach { it.close() }
    installRegistry(null)
  }

  /**
   * The filter text is spliced right after httpUrl, so it must start with a comma; the global list
   * excludes secret on every server.
   */
  private fun installServers(alphaFilters: String = "", betaFilters: String = "") = installRegistry(
    """{"mcpServers": {"alpha": {"httpUrl": "${servers[0].url}" $alphaFilters}, "beta": {"httpUrl": "${servers[1].url}" $betaFilters}},
      "excludeTools": ["secret"]}"""
  )

  @Test
  fun `tools of all servers pass the global and per-server filters`() {
    installServers(""", "includeTools": ["echo", "add", "secret", "boom"], "excludeTools": ["add"]""", """, "includeTools": ["other"]""")

    val tools = McpHost.getInstance(project).tools.map { (tool, client) -> "${tool.name}@${client.serverVersion?.name}" }

    // add falls to alpha's exclude, secret to the global exclude, and slow to alpha's include
    // list; on beta only other is included.
    assertEquals(listOf("echo@alpha", "boom@alpha", "other@beta"), tools)
  }

  @Test
  fun `a tool call gets its arguments serialized against the schema`() = runBlocking {
    installServers()
    val host = McpHost.getInstance(project)
    val (tool, client) = host.tools.entries.first { it.key.name == "echo" }

    // The schema declares n as an integer, so 2.0 is sent as 2.
    val result = host.callTool(client, tool, mapOf("text" to "hi", "n" to 2.0))

    assertEquals(false, result.isError)
    assertEquals("""{"text":"hi","n":2}""", alpha.calls.single().toString())
  }

  @Test
  fun `a failing tool call comes back as an error result with the message`() = runBlocking {
    installServers(""", "timeout": 1000""")
    val host = McpHost.getInstance(project)
    val tools = host.tools.entries.associate { it.key.name to it.toPair() }

    // The 1000 ms timeout is shorter than slow's 3 s, echo gets an Int where the schema asks for a
    // string, and boom throws on the server.
    val messages = listOf("echo" to 5, "boom" to "x", "slow" to "x").map { (name, text) ->
      val (tool, client) = tools.getValue(name)
      val result = host.callTool(client, tool, mapOf("text" to text))
      assertTrue(result.isError == true)
      (result.content.single() as TextContent).text
    }

    assertEquals(listOf("Expected String, but `5` is Int", "Error executing tool boom: server boom"), messages.take(2))
    assertTrue(messages[2]!!.startsWith("Request timeout has expired"), messages[2])
    // At this point no call has reached a handler's record: echo was rejected before sending, boom
    // threw first, and slow is still waiting.
    assertTrue(alpha.calls.isEmpty())
  }

  @Test
  fun `showing the assistant's tool window connects the configured servers`() {
    installServers()

    // Showing a tool window other than the assistant's starts no session.
    ToolWindow("Project", project).show()
    assertEquals(listOf(0, 0), servers.map { it.initializations })
    ToolWindow("StudioBot", project).show()
    assertEquals(listOf(1, 1), servers.map { it.initializations })
  }
}
