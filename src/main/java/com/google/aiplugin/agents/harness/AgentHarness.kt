package com.google.aiplugin.agents.harness

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.compression.ContextCompression
import com.android.tools.idea.studiobot.compression.ContextCompressionSettings
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.logs.AgentLogger
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/**
 * Runs an agent's turn: sends the prompt to the context's model, carries out the functions the
 * model calls, gives their responses back to the model, and repeats until the model answers
 * without calling a function or the run's turn limit is reached.
 */
class AgentHarness {
  /**
   * Streams the model's answer and the tool responses. Before each model call the prompt goes
   * through [promptUpdater], then compression by [compressionSettings] (default settings when
   * null); that prompt, and the final one with the model's last answer, is given to
   * [promptCollector]. [processEphemeral] adds what only the next model call sees.
   */
  fun run(
    prompt: Prompt,
    context: InvocationContext,
    callProcessor: ToolCallProcessor,
    promptUpdater: (Prompt) -> Prompt,
    processEphemeral: suspend (InvocationContext, Prompt, FlowCollector<Content>) -> Prompt,
    promptCollector: (Prompt) -> Unit,
    agentLogger: AgentLogger?,
    compressionSettings: ContextCompressionSettings?,
  ): Flow<Content> = flow {
    val project = context.project
    val model = checkNotNull(context.model) { "The agent has no model to run" }
    val recorder = ContextCompressionRecorder { summary, compressed, _ ->
      LOG.info("Compressed ${compressed.size} messages of the history into a summary of ${summary.length} characters")
    }
    val settings = compressionSettings ?: ContextCompressionSettings()
    var current = prompt
    repeat(context.runConfig.maxTurns) {
      current = ContextCompression().compressIfNecessary(project, settings, model, promptUpdater(current), recorder, false).prompt
      promptCollector(current)
      // Ephemeral messages go to this model call only; the history keeps none of them.
      val sent = processEphemeral(context, current, this)
      agentLogger?.logPrompt(sent)

      val text = StringBuilder()
      val calls = mutableListOf<Content.FunctionCall>()
      model.generateContent(sent, context.generationConfig).collect { content ->
        agentLogger?.logContent(content)
        when (content) {
          is Content.TextContent -> text.append(content.text)
          is Content.FunctionCall -> calls += content
          else -> {}
        }
        emit(content)
      }

      // The model's answer and the calls' responses join the history in the order they happened.
      val turn = PromptBuilderImpl(project)
      if (text.isNotEmpty()) turn.modelMessage { text(text.toString(), emptyList()) }
      for (call in calls) {
        turn.functionCall(call.name, call.args, call.thoughtSignature)
        val response = callProcessor.processToolCall(call, context)
        emit(response)
        turn.functionResponse(response.name, response.response)
      }
      current = appendPrompt(project, current, turn.build())
      if (calls.isEmpty()) {
        promptCollector(current)
        return@flow
      }
    }
    promptCollector(current)
    LOG.warn("The agent stopped after ${context.runConfig.maxTurns} model calls")
  }

  companion object {
    private val LOG = Logger.getInstance(AgentHarness::class.java)
    private val defaultHarness = AgentHarness()

    fun getDefaultHarness(): AgentHarness = defaultHarness
  }
}
