/*
 * Tests how the global MCP registry reads its settings file and which servers it connects.
 * installRegistry writes the settings into a temporary file and installs the registry as an
 * application service. The first test compares the parsed registry with the expected config
 * objects. The second uses loopback servers to see which of them received a session and which
 * headers they got.
 */
package com.google.aiplugin.mcp.config

import com.google.aiplugin.mcp.LoopbackHttpServer
import com.google.aiplugin.mcp.TestMcpServer
import com.google.aiplugin.mcp.installRegistry
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class GlobalMcpServerRegistryTest {
  @Test
  fun `the settings are read leniently, and a missing file means no servers`() {
    val registry = installRegistry(
      """{ // comments, trailing commas and unknown keys are allowed
        "mcpServers": {"a": {"httpUrl": "http://localhost:1/mcp", "headers": {"A": "b"}, "unknown": 1, /* x */ "includeTools": ["t1",],},},
        "excludeTools": ["t2"],
      }"""
    )

    // The unknown key is dropped, and fields the settings leave out take their defaults.
    val server = StreamableHttpMcpServerConfig("http://localhost:1/mcp", mapOf("A" to "b"), includeTools = listOf("t1"))
    assertEquals(McpServerRegistry(mapOf("a" to server), listOf("t2")), registry.registry)
    val missing = installRegistry(null)
    // With no settings file the registry is the default one, with no clients.
    assertEquals(McpServerRegistry(), missing.registry)
    assertTrue(missing.clients.isEmpty())
  }

  @Test
  fun `enabled servers are connected with their headers, and unreachable ones left out`() {
    val servers = listOf("on", "off", "down").map { LoopbackHttpServer(TestMcpServer(it, mapOf())) }
    // The third server is stopped before the registry connects, so it cannot be reached.
    servers[2].close()
    val registry = installRegistry(
      """{"mcpServers": {"on": {"httpUrl": "${servers[0].url}", "headers": {"Authorization": "Bearer k"}},
        "off": {"httpUrl": "${servers[1].url}", "enabled": false}, "down": {"httpUrl": "${servers[2].url}"}}}"""
    )

    assertEquals(listOf("on"), registry.clients.map { registry.getServerName(it) })
    // The enabled server got the header and exactly one initialize; the disabled one was never
    // contacted.
    assertEquals(listOf("Bearer k" to 1, null to 0), servers.take(2).map { it.authorization to it.initializations })
    servers.forEach { it.close() }
    // An empty registry is installed so that later tests get no servers.
    installRegistry(null)
  }
}
