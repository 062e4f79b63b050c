package com.google.aiplugin.mcp.config

import com.google.aiplugin.mcp.McpHostImpl
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.request.header
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.StreamableHttpClientTransport
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The MCP settings file, e.g.
 * `{"mcpServers": {"docs": {"httpUrl": "http://localhost:8080/mcp"}}, "excludeTools": ["delete"]}`.
 * @property configuredMcpServers The servers by name.
 * @property excludeTools Tools that no server may offer.
 */
@Serializable
data class McpServerRegistry(
  @SerialName("mcpServers") val configuredMcpServers: Map<String, StreamableHttpMcpServerConfig> = emptyMap(),
  val excludeTools: List<String> = emptyList(),
)

/**
 * The MCP servers the user configured for the whole IDE in [settingsFile], and a connected client
 * for each enabled one. The file is read, and the servers connected, on first use.
 */
class GlobalMcpServerRegistry(private val settingsFile: Path = PathManager.getConfigDir().resolve("mcp.json")) {
  /** The settings; a missing file means no servers. */
  val registry: McpServerRegistry by lazy {
    if (settingsFile.exists()) McpHostImpl.McpJson.decodeFromString(McpServerRegistry.serializer(), settingsFile.readText())
    else McpServerRegistry()
  }

  private val connected: Map<String, Client> by lazy {
    runBlocking(Dispatchers.IO) {
      registry.configuredMcpServers
        .filterValues { it.enabled }
        .map { (name, config) -> async { connect(name, config)?.let { name to it } } }
        .awaitAll()
        .filterNotNull()
        .toMap()
    }
  }

  /** A client for each enabled server that could be connected. */
  val clients: List<Client>
    get() = connected.values.toList()

  /** The configured name of the server behind [client], or null for a client this registry did not make. */
  fun getServerName(client: Client): String? = connected.entries.firstOrNull { it.value === client }?.key

  // A server that can't be reached is left out, so the others stay usable.
  private suspend fun connect(name: String, config: StreamableHttpMcpServerConfig): Client? {
    val http = HttpClient(CIO) {
      install(SSE)
      // The timeout bounds each HTTP request to the server, in milliseconds.
      if (config.timeout > 0) install(HttpTimeout) { requestTimeoutMillis = config.timeout }
    }
    return try {
      val transport =
        StreamableHttpClientTransport(http, config.httpUrl) { config.headers.forEach { (key, value) -> header(key, value) } }
      Client(Implementation(McpHostImpl.CLIENT_NAME, McpHostImpl.CLIENT_VERSION)).apply { connect(transport) }
    } catch (e: Exception) {
      McpHostImpl.LOG.warn("Couldn't connect to MCP server $name at ${config.httpUrl}", e)
      http.close()
      null
    }
  }

  companion object {
    /** The application's registry, the service that plugin.xml registers. */
    fun getInstance(): GlobalMcpServerRegistry = service()
  }
}
