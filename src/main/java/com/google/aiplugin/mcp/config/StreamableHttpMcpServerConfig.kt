package com.google.aiplugin.mcp.config

import kotlinx.serialization.Serializable

/**
 * Configuration for an MCP server accessed via StreamableHTTP.
 * @property httpUrl The URL of the StreamableHTTP-based MCP server.
 * @property headers A map of HTTP headers to send with requests to the StreamableHTTP-based MCP server.
 * @property timeout The timeout for requests to this MCP server, or -1 if none is set.
 */
@Serializable
data class StreamableHttpMcpServerConfig(
    val httpUrl: String,
    val headers: Map<String, String> = emptyMap(),
    val timeout: Long = -1,
    override val enabled: Boolean = true,
    override val trust: Boolean = false,
    override val includeTools: List<String> = emptyList(),
    override val excludeTools: List<String> = emptyList()
) : McpServerConfig
