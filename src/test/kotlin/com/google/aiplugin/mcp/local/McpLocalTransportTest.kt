/*
 * Tests the in-process transport pair that McpLocalTransport creates. An SDK client and a
 * TestMcpServer connect to the two ends. The client checks the server's name, lists the tools and
 * calls echo. Closing the client's end must then close the server within five seconds.
 */
package com.google.aiplugin.mcp.local

import com.google.aiplugin.mcp.TestMcpServer
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.TextContent
import io.modelcontextprotocol.kotlin.sdk.client.Client
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class McpLocalTransportTest {
  @Test
  fun `a client and a server talk in-process, and closing one side ends the other`() = runBlocking {
    val (clientTransport, serverTransport) = McpLocalTransport().createTransportPair()
    val mcp = TestMcpServer("local", mapOf("echo" to "d"))
    val serverClosed = CompletableDeferred<Unit>()
    // The deferred is completed when the server sees its connection close.
    mcp.server.connect(serverTransport).onClose { serverClosed.complete(Unit) }
    val client = Client(Implementation("test", "1.0")).apply { connect(clientTransport) }

    // The name comes from the server's answer to initialize.
    assertEquals("local", client.serverVersion?.name)
    assertEquals(listOf("echo"), client.listTools().tools.map { it.name })
    val result = client.callTool("echo", mapOf("text" to "hi"))!!
    // echo answers with its arguments as JSON text.
    assertEquals("""{"text":"hi"}""", (result.content.single() as TextContent).text)

    // Only the client end is closed; the server learning of it shows that the close crosses the
    // pair.
    clientTransport.close()
    withTimeout(5.seconds) { serverClosed.await() }
  }
}
