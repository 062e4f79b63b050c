package com.google.aiplugin.mcp

import com.google.aiplugin.mcp.config.GlobalMcpServerRegistry
import com.google.aiplugin.mcp.local.McpLocalTransport
import com.intellij.openapi.application.ApplicationManager
import com.sun.net.httpserver.HttpServer
import io.modelcontextprotocol.kotlin.sdk.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.JSONRPCMessage
import io.modelcontextprotocol.kotlin.sdk.JSONRPCRequest
import io.modelcontextprotocol.kotlin.sdk.JSONRPCResponse
import io.modelcontextprotocol.kotlin.sdk.RequestId
import io.modelcontextprotocol.kotlin.sdk.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.TextContent
import io.modelcontextprotocol.kotlin.sdk.Tool
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.shared.McpJson
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The input schema the test tools share: a required string `text` and an optional integer `n`. */
val echoSchema = Tool.Input(
  properties = buildJsonObject {
    putJsonObject("text") { put("type", "string"); put("description", "the text") }
    putJsonObject("n") { put("type", "integer") }
  },
  required = listOf("text"),
)

/**
 * An MCP server of the SDK named [name], offering [tools] (name to description); each tool answers
 * with the arguments it got; the tool `boom` fails and `slow` takes 3 s. [calls] records the arguments.
 */
class TestMcpServer(name: String, tools: Map<String, String>) {
  val calls = CopyOnWriteArrayList<JsonObject>()
  val server = Server(Implementation(name, "1.0"), ServerOptions(ServerCapabilities(tools = ServerCapabilities.Tools(null))))

  init {
    tools.forEach { (tool, description) ->
      server.addTool(tool, description, echoSchema) { request ->
        if (tool == "boom") error("server boom")
        if (tool == "slow") delay(3000)
        calls += request.arguments
        CallToolResult(listOf(TextContent(request.arguments.toString())))
      }
    }
  }
}

/**
 * [mcp] served over streamable HTTP on a free loopback port, in its plainest form: each POSTed
 * request is answered with the server's JSON response, anything else with 202; there is no stream.
 * The messages reach the server through [McpLocalTransport].
 */
class LoopbackHttpServer(mcp: TestMcpServer) : AutoCloseable {
  private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  private val pending = ConcurrentHashMap<RequestId, CompletableDeferred<JSONRPCMessage>>()
  private val toServer = McpLocalTransport().createTransportPair().let { (near, far) ->
    runBlocking {
      mcp.server.connect(far)
      near.onMessage { if (it is JSONRPCResponse) pending.remove(it.id)?.complete(it) }
      near.start()
    }
    near
  }

  /** How often a client started a session with this server, and the Authorization header it sent. */
  @Volatile var initializations = 0
  @Volatile var authorization: String? = null

  val url: String get() = "http://127.0.0.1:${http.address.port}/mcp"

  init {
    http.executor = Executors.newCachedThreadPool()
    http.createContext("/mcp") {
      try {
        if (it.requestMethod != "POST") return@createContext it.sendResponseHeaders(405, -1)
        val message = McpJson.decodeFromString(JSONRPCMessage.serializer(), it.requestBody.readAllBytes().decodeToString())
        if (message !is JSONRPCRequest) {
          runBlocking { toServer.send(message) }
          return@createContext it.sendResponseHeaders(202, -1)
        }
        if (message.method == "initialize") initializations++
        authorization = it.requestHeaders.getFirst("Authorization")
        val answer = CompletableDeferred<JSONRPCMessage>().also { pending[message.id] = it }
        val body = runBlocking {
          toServer.send(message)
          McpJson.encodeToString(JSONRPCMessage.serializer(), answer.await()).encodeToByteArray()
        }
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(200, body.size.toLong())
        it.responseBody.write(body)
      } finally {
        it.close()
      }
    }
    http.start()
  }

  override fun close() = http.stop(0)
}

/** A client of the server [name] (which offers no tools), connected in-process through [McpLocalTransport]. */
fun inProcessClient(name: String): Client = runBlocking {
  val (clientTransport, serverTransport) = McpLocalTransport().createTransportPair()
  TestMcpServer(name, mapOf()).server.connect(serverTransport)
  Client(Implementation("test", "1.0")).apply { connect(clientTransport) }
}

/** Installs, as the application's registry, one whose settings file holds [settings] (no file for null). */
fun installRegistry(settings: String?): GlobalMcpServerRegistry {
  val file = Files.createTempDirectory("mcp").resolve("mcp.json")
  settings?.let { Files.writeString(file, it) }
  return GlobalMcpServerRegistry(file).also {
    ApplicationManager.getApplication().services.replace(GlobalMcpServerRegistry::class.java, it)
  }
}
