package com.google.aiplugin.agents.harness

import com.android.studiobot.agentsdk.tools.NoArgs
import com.android.studiobot.agentsdk.tools.ReflectionUtil
import com.android.studiobot.agentsdk.tools.toPromptFunctionParamType
import com.android.studiobot.datamodel.conversations.FunctionParameterType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.McpToolWrapper
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.describe
import com.google.aiplugin.agents.logs.AgentLogger
import com.google.aiplugin.agents.toFunctionCallResponseStatus
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.getArgKlass
import com.google.aiplugin.mcp.tools.toPromptFunction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.full.primaryConstructor

/**
 * Declares [tools] and [agentTools] to the model as functions, and carries out the model's calls
 * of them in [project].
 */
class ToolCallProcessor(
  tools: Collection<Tool<*>>,
  agentTools: Set<AgentTool<*>>,
  private val project: Project,
  private val agentLogger: AgentLogger?,
) {
  private val toolsByName: Map<String, Tool<*>> = (tools + agentTools).associateBy { it.name }

  /** The functions of the tools, as the prompt declares them. */
  val functionDeclaration: List<Prompt.Function> = toolsByName.values.mapNotNull { it.toPromptFunction() }

  /**
   * Runs [call] and gives the response for the model. An unknown tool, arguments that do not fit
   * the tool, or a tool that fails give an error response rather than ending the run.
   */
  suspend fun processToolCall(call: Content.FunctionCall, context: InvocationContext): Content.FunctionCallResponse {
    val tool =
      toolsByName[call.name]
        ?: return errorResponse(call, "There is no tool named ${call.name}.", Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
    val toolContext = ToolContext.create(project, context)
    val (args, handler) =
      try {
        createHandler(tool, toolContext, call.args)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        return errorResponse(call, "Invalid arguments for ${call.name}: ${e.message}", Response.ToolExecutionStatus.INVALID_ARGUMENTS)
      }
    val response =
      try {
        context.handleToolCall(tool, args, handler)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        LOG.warn("Tool ${call.name} failed", e)
        Response.error("The tool failed: ${e.message}", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
    return Content.FunctionCallResponse(call.name, response.text, response.status.toFunctionCallResponseStatus()).also {
      agentLogger?.logContent(it)
    }
  }

  private fun errorResponse(call: Content.FunctionCall, message: String, status: Response.ToolExecutionStatus) =
    Content.FunctionCallResponse(call.name, message, status.toFunctionCallResponseStatus())

  /** The call's typed arguments, and the handler that runs it. */
  private fun <Args : Any> createHandler(tool: Tool<Args>, context: ToolContext, args: Map<String, Any?>): Pair<Any, ToolHandler> {
    // An MCP tool takes the call's arguments as they are, for its server to check.
    if (tool is McpToolWrapper) {
      tool.arguments = args
      return NoArgs to tool.createHandler(context, NoArgs)
    }
    val typedArgs = ReflectionUtil.instantiateArgs(getArgKlass(tool), args)
    return typedArgs to tool.createHandler(context, typedArgs)
  }

  companion object {
    private val LOG = Logger.getInstance(ToolCallProcessor::class.java)
  }
}

/** The function the model sees for this tool: its description, and its arguments class's parameters. */
private fun Tool<*>.toPromptFunction(): Prompt.Function? {
  if (this is McpToolWrapper) return tool.toPromptFunction(client)
  val parameters =
    getArgKlass(this).primaryConstructor?.parameters.orEmpty().map { p ->
      val name = checkNotNull(p.name) { "Tool $name has an unnamed parameter" }
      Prompt.FunctionParameter(
        name = name,
        description = toolArguments?.get(p)?.description ?: "",
        type = p.type.toPromptFunctionParamType().toPromptType(),
        isRequired = !p.isOptional,
      )
    }
  // The arguments are described by the parameters, so the text leaves them out.
  return Prompt.Function(name, describe(includeArguments = false), Prompt.InputSchema.Parameters(parameters))
}

private fun FunctionParameterType.toPromptType(): Prompt.FunctionParameterType =
  when (this) {
    FunctionParameterType.String -> Prompt.FunctionParameterType.String
    FunctionParameterType.Integer -> Prompt.FunctionParameterType.Integer
    FunctionParameterType.Number -> Prompt.FunctionParameterType.Number
    FunctionParameterType.Boolean -> Prompt.FunctionParameterType.Boolean
    is FunctionParameterType.List -> Prompt.FunctionParameterType.List(elementType.toPromptType())
    is FunctionParameterType.Enum -> Prompt.FunctionParameterType.Enum(itemType.toPromptType(), enumValues)
    is FunctionParameterType.Object ->
      Prompt.FunctionParameterType.Object(fields.mapValues { it.value.toPromptType() }, requiredFields)
  }
