package com.android.studio.ml.bot

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.commands.CallParser
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.DefaultToolCall
import com.android.studio.ml.bot.ui.compose.timeline.messages.DefaultToolCallWithApproval
import com.android.studio.ml.util.getCoroutineScope
import com.android.studiobot.agentsdk.tools.NoArgs
import com.android.studiobot.agentsdk.tools.ReflectionUtil
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.McpToolWrapper
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.getArgKlass
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.util.UUID
import javax.swing.JPanel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import org.jetbrains.jewel.ui.component.Text

/**
 * A tab of the chat tool window: a line for the user's query or a typed tool call, and each
 * exchange below it, newest first. It runs what the project's [BotToolWindowService] sends: a
 * staged query fills the line, a user query goes out as an agent run, and each agent run streams
 * in here.
 */
class ChatConsole(private val project: Project) : JPanel(BorderLayout()) {
  /** A query or a typed call, and what came of it in order: texts, and [ToolCallPart]s. */
  internal class Exchange(val query: String) {
    val parts = mutableStateListOf<Any>()
  }

  /** A tool call with its [handler], which may wait for the user's approval; [chunk] gets the response. */
  internal class ToolCallPart(chunk: ComposeChunk.ToolCall<*>, val handler: ToolHandler) {
    val chunk = mutableStateOf(chunk)
  }

  internal val exchanges = mutableStateListOf<Exchange>()
  private val line = mutableStateOf("")
  private val service = project.service<BotToolWindowService>()
  private val scope = getCoroutineScope(project)
  /** The session of the runs on the current session; a pinned run has one of its own. */
  private val sessionId = UUID.randomUUID().toString()

  init {
    add(ComposePanel().apply { setContent { Console() } })
    scope.launch { service.stageQueryRequests.collect { line.value = it.query } }
    scope.launch {
      service.sendUserQueryRequest.collect { service.sendQuery(userPrompt(it.query), it.displayText, it.config, false) }
    }
    scope.launch { service.agentRequests.collect { run(it) } }
  }

  @Composable
  private fun Console() {
    Column(Modifier.fillMaxSize().padding(8.dp)) {
      Text("Ask a question, or type a tool call, e.g. read_file(absolutePath=\"${project.basePath}/README.md\"), then Enter")
      BasicTextField(
        line.value,
        { line.value = it },
        Modifier.fillMaxWidth().padding(vertical = 6.dp).border(1.dp, Color.Gray).padding(6.dp).onPreviewKeyEvent {
          if (it.key != Key.Enter || it.type != KeyEventType.KeyDown || line.value.isBlank()) return@onPreviewKeyEvent false
          send(line.value.trim())
          line.value = ""
          true
        },
        singleLine = true,
      )
      Column(Modifier.verticalScroll(rememberScrollState())) {
        for (exchange in exchanges) {
          Text("> ${exchange.query}", Modifier.padding(top = 10.dp))
          for (part in exchange.parts) {
            if (part !is ToolCallPart) Text(part.toString())
            else if (part.handler is ToolHandlerWithApproval) DefaultToolCallWithApproval(part.chunk.value, part.handler)
            else DefaultToolCall(part.chunk.value)
          }
        }
      }
    }
  }

  /** A typed tool call runs here through [CallParser]; any other line is the user's query. */
  private fun send(line: String) {
    if (!TOOL_CALL.matches(line)) return service.sendUserQuery(line, line, null)
    val exchange = Exchange(line).also { exchanges.add(0, it) }
    scope.launch {
      exchange.parts +=
        try {
          object : CallParser(project, line) {
            override suspend fun handle(handler: ToolHandler): Response {
              val (tool, arguments) = parse()
              val args = if (tool is McpToolWrapper) NoArgs else ReflectionUtil.instantiateArgs(getArgKlass(tool), arguments)
              return show(exchange, tool, args, handler)
            }
          }.execute().let { "${it.status}: ${it.text}" }
        } catch (e: Exception) {
          e.message ?: e.toString()
        }
    }
  }

  /** Shows the call of [tool] in [exchange], where its [handler] may ask for approval, then runs it. */
  private suspend fun show(exchange: Exchange, tool: Tool<*>, args: Any, handler: ToolHandler): Response {
    @Suppress("UNCHECKED_CAST")
    val part = ToolCallPart(ComposeChunk.ToolCall(tool as Tool<Any>, args, null), handler).also { exchange.parts += it }
    return handler.handle().also { part.chunk.value = ComposeChunk.ToolCall(tool, args, it) }
  }

  /**
   * Runs [request]'s agent with the chat model, on its initial prompt or else its message as the
   * user's; the model's text and each call's response show as they come, and an error ends the run.
   */
  private suspend fun run(request: AgentRequest) {
    val exchange = Exchange(request.displayMessage).also { exchanges.add(0, it) }
    val base =
      InvocationContext.create(
        project,
        if (request.agentRunOption == AgentRunOption.OnCurrentSession) sessionId else UUID.randomUUID().toString(),
        ChatModelManager.getInstance().getCurrentChatModelOrDefault(),
        generationConfig = request.config ?: GenerationConfig(),
      )
    val context =
      object : InvocationContext by base {
        override suspend fun handleToolCall(tool: Tool<*>, args: Any, handler: ToolHandler) = show(exchange, tool, args, handler)
      }
    val prompt = request.initialPrompt ?: userPrompt(request.displayMessage)
    try {
      var inText = false
      request.agent.run(context, prompt).collect { content ->
        when (content) {
          // The model's text streams in pieces, which join into one text.
          is Content.TextContent ->
            if (inText) exchange.parts[exchange.parts.lastIndex] = "${exchange.parts.last()}${content.text}"
            else exchange.parts += content.text
          is Content.FunctionCallResponse -> exchange.parts += "${content.status}: ${content.response}"
          else -> {}
        }
        inText = content is Content.TextContent
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      exchange.parts += e.message ?: e.toString()
    }
  }

  /** A prompt of the project with [text] as the user's message. */
  private fun userPrompt(text: String) = PromptBuilderImpl(project).apply { userMessage { text(text, emptyList()) } }.build()

  private companion object {
    /** A tool call as typed: `name(args)`. */
    val TOOL_CALL = Regex("""[\w/-]+\(.*\)""")
  }
}
