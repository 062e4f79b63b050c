package com.google.aiplugin.agents

import com.android.studiobot.agentsdk.tools.NoArgs
import com.android.studiobot.agentsdk.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.mcp.McpHost
import com.google.aiplugin.mcp.tools.qualifiedName
import io.modelcontextprotocol.kotlin.sdk.TextContent
import io.modelcontextprotocol.kotlin.sdk.client.Client

/**
 * A tool of an MCP server, offered to the model under its server-qualified name. Its arguments
 * are not reflected into a class: the call's [arguments] are passed to the server as they are.
 */
internal class McpToolWrapper(val client: Client, val tool: io.modelcontextprotocol.kotlin.sdk.Tool) : Tool<NoArgs> {
  /** The arguments of the next call. */
  var arguments: Map<String, Any?> = emptyMap()

  override val name: String = tool.qualifiedName(client)

  override val icon: ToolIcon
    get() = BasicToolIcon.MCP

  override val toolDescription: ToolDescription
    get() = ToolDescription(summary = tool.description ?: tool.name)

  override fun getRunningDisplayText(args: NoArgs): String = AgentsCoreBundle.message("sml.studiobot.agent.tool.mcp.running", tool.name)

  override fun getCompletedDisplayText(args: NoArgs): String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.mcp.completed", tool.name)

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
    val callArguments = arguments
    return object : ToolHandler {
      override suspend fun handle(): Response {
        val result = McpHost.getInstance(context.project).callTool(client, tool, callArguments)
        // The server's text parts are the answer; other parts (images, resources) are named by type.
        val text = result.content.joinToString("\n") { (it as? TextContent)?.text ?: "[${it.type}]" }
        return if (result.isError == true) Response.error(text, Response.ToolExecutionStatus.ERROR_OCCURRED)
        else Response.success(text)
      }
    }
  }
}
