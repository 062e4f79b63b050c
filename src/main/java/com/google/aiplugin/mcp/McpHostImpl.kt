/*
 * Implements the MCP host on top of the clients held by the global server registry. Reading tools
 * queries every client's tool list in parallel while blocking the caller. It then drops tools
 * excluded globally or by that server's config, and maps each remaining tool to its client.
 * callTool serializes the arguments against the tool's input schema and turns any exception into
 * an error result.
 */
package com.google.aiplugin.mcp

import com.google.aiplugin.mcp.config.GlobalMcpServerRegistry
import com.google.aiplugin.mcp.tools.serializeArgs
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import io.modelcontextprotocol.kotlin.sdk.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.CallToolResultBase
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.TextContent
import io.modelcontextprotocol.kotlin.sdk.Tool
import io.modelcontextprotocol.kotlin.sdk.client.Client
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json
import org.jetbrains.annotations.TestOnly

class McpHostImpl(private val project: Project, private val cs: CoroutineScope) : McpHost {

  companion object {
    val LOG = Logger.getInstance(McpHost::class.java)
    const val CLIENT_VERSION = "0.0.1"
    const val CLIENT_NAME = "aiplugin-mcp-client"
    const val NOTIFICATION_GROUP_ID = "Mcp Host"

    @OptIn(ExperimentalSerializationApi::class)
    val McpJson = Json {
      ignoreUnknownKeys = true
      encodeDefaults = true
      isLenient = true
      allowTrailingComma = true
      allowComments = true
      classDiscriminatorMode = ClassDiscriminatorMode.NONE
      explicitNulls = false
    }
  }

  override val clients: List<Client>
    get() = GlobalMcpServerRegistry.getInstance().clients

  // Snapshot of the filtered tools of all connected servers, computed on each access.
  override val tools: Map<Tool, Client>
    get() =
      runBlocking(Dispatchers.IO) {
        val registry = GlobalMcpServerRegistry.getInstance().registry
        val globalExcludeTools = registry.excludeTools
        val serverConfigs = registry.configuredMcpServers

        val clientsSnapshot = clients

        // Each client is queried in its own coroutine on the host scope, so the queries overlap
        // and the slowest server sets the total wait.
        val allResults = clientsSnapshot.map { client ->
          cs.async {
            val serverTools = client.listTools()?.tools ?: emptyList()

            // This is the same lookup order as Client.id, but it falls back to an empty name
            // instead of the hash code.
            val serverName =
              GlobalMcpServerRegistry.getInstance().getServerName(client)
                ?: client.serverVersion?.name
                ?: ""
            val config = serverConfigs[serverName]

            serverTools
              .filter { tool ->
                if (globalExcludeTools.contains(tool.name)) return@filter false

                // Example: with includeTools [a] and excludeTools [b], tool a is kept while b and
                // c are dropped. An empty includeTools allows every tool that is not excluded.
                if (config != null) {
                  if (config.excludeTools.contains(tool.name)) return@filter false
                  if (
                    config.includeTools.isNotEmpty() &&
                      !config.includeTools.contains(tool.name)
                  ) {
                    return@filter false
                  }
                }
                true
              }
              .map { it to client }
          }
        }

        // toMap keys the result by Tool, so if two clients report equal tools, the client later in
        // the list wins.
        allResults
          .awaitAll()
          .flatten()
          .toMap()
      }

  override suspend fun callTool(
    client: Client,
    tool: Tool,
    arguments: Map<String, Any?>
  ): CallToolResultBase =
    withContext(Dispatchers.IO) {
      try {
        // The non-null assertion turns a null result into an exception, which the catch below
        // reports as an error result.
        client.callTool(tool.name, tool.inputSchema.serializeArgs(arguments))!!
      } catch (e: Exception) {
        CallToolResult(
          content = listOf(TextContent(e.message)),
          isError = true
        )
      }
    }

  @TestOnly
  fun createEmptyClient(): Client {
    return Client(
      clientInfo = Implementation(name = CLIENT_NAME, version = CLIENT_VERSION),
    )
  }

  internal class StudioBotToolWindowListener(private val project: Project) : ToolWindowManagerListener {
    override fun toolWindowShown(toolWindow: ToolWindow) {
      // Only the StudioBot window of this listener's own project triggers the access.
      if (toolWindow.id == "StudioBot" && toolWindow.project == project) {
        val host = McpHost.getInstance(project)
        host.clients // Access to ensure initialization
      }
    }
  }
}
