package com.google.aiplugin.mcp.config

/**
 * What every kind of configured MCP server has: whether it is used, whether its tools are trusted,
 * and which of its tools are offered.
 * @property enabled Whether a client is connected to the server at all.
 * @property trust Whether the server's tools are trusted.
 * @property includeTools When not empty, only these tools of the server are offered.
 * @property excludeTools Tools of the server that are never offered.
 */
interface McpServerConfig {
  val enabled: Boolean
  val trust: Boolean
  val includeTools: List<String>
  val excludeTools: List<String>
}
