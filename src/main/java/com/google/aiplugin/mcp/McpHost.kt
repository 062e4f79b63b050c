package com.google.aiplugin.mcp

import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.CallToolResultBase
import io.modelcontextprotocol.kotlin.sdk.Tool
import io.modelcontextprotocol.kotlin.sdk.client.Client

/** The project's view of the configured MCP servers: their clients, their tools, and tool calls. */
interface McpHost {
  /** A client for each enabled, connected server. */
  val clients: List<Client>

  /** The tools the servers offer, after the configured filters, each with the client that serves it. */
  val tools: Map<Tool, Client>

  /** Calls [tool] on [client] with [arguments]; a failure comes back as an error result. */
  suspend fun callTool(client: Client, tool: Tool, arguments: Map<String, Any?>): CallToolResultBase

  companion object {
    /** The project's host, the project service that plugin.xml registers. */
    fun getInstance(project: Project): McpHost = project.getService(McpHost::class.java)
  }
}
