/*
 * Builds and drives a model conversation for an agent. Each run gathers plain tools, agent tools
 * and, when the flag allows, MCP tools into one ToolCallProcessor. It then builds a base prompt or
 * reuses a stored one, appends the incoming prompt and hands the result to the default
 * AgentHarness. The field agentPrompt is the state shared across runs: it is set before the
 * harness starts and replaced through a collector callback, so a later run with prompt history
 * continues from the latest conversation. Before model turns the harness applies an updater that
 * refreshes memory, notes reverted files and appends an optional suffix.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.adjustTokenEstimate
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.android.tools.idea.studiobot.prompts.updateMemoryInPrompt
import com.google.aiplugin.agents.harness.AgentHarness
import com.google.aiplugin.agents.harness.ToolCallProcessor
import com.google.aiplugin.agents.logs.AgentLogger
import com.google.aiplugin.agents.prompts.DefaultPromptProvider
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.mcp.McpHost
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * An [Agent] that runs its prompt through the default [AgentHarness], offering [tools], [agentTools]
 * and, when the MCP host is enabled, the MCP tools to the model as functions.
 *
 * If [usePromptHistory] is set and an instance of [LlmAgent] is reused for subsequent messages, the
 * prompt built on the first run is kept, and messages from subsequent turns are appended to it.
 *
 * @property promptProvider the provider of the initial prompt to send to the model.
 * @property tools Tool objects which implement a one-off function.
 * @property agentTools AgentTool objects which embody more complicated behavior.
 */
open class LlmAgent(
  private val promptProvider: PromptProvider = DefaultPromptProvider(),
  private val tools: Set<Tool<*>> = setOf(),
  private val agentTools: Set<AgentTool<*>> = setOf(),
  private val memoryProvider: MemoryProvider? = null,
  private val usePromptHistory: Boolean = false,
  agentLogger: AgentLogger? = null,
) : Agent {

  /**
   * Null until the first run; after that it is overwritten at the start of each run and again
   * whenever the harness reports a newer prompt.
   */
  private var agentPrompt: Prompt? = null
  /**
   * The logger passed in is kept only when tracing is enabled; otherwise ToolCallProcessor and the
   * harness receive null.
   */
  private val agentLogger = if (isAgentLoggingEnabled()) agentLogger else null

  /**
   * Override to append a prompt after every update made by the prompt updater; null appends
   * nothing.
   */
  open fun getPromptSuffix(): Prompt? = null

  /**
   * Passed to the harness as a callback; the default returns the prompt unchanged and emits
   * nothing.
   */
  open suspend fun processEphemeralMessages(
    context: InvocationContext,
    prompt: Prompt,
    flowCollector: FlowCollector<Content>,
  ): Prompt = prompt

  override suspend fun run(context: InvocationContext, prompt: Prompt): Flow<Content> {
    val project = context.project
    // MCP tools are looked up fresh on every run, each paired with the client that serves it; with
    // the flag off, none are offered.
    val mcpTools =
      if (StudioBotFlags.getInstance().isMcpHostEnabled()) {
        McpHost.getInstance(project).tools.entries.map { (tool, client) -> McpToolWrapper(client, tool) }
      } else {
        emptyList()
      }
    val callProcessor = ToolCallProcessor(tools + mcpTools, agentTools, project, agentLogger)
    // Runs whose context has no task id get a random UUID, so their prompt metadata never shares
    // an id.
    val userPromptId = context.agentTaskId ?: UUID.randomUUID().toString()

    // The stored prompt is reused only when history is enabled and an earlier run has stored one;
    // otherwise a new prompt is built from the provider, memory, metadata and the processor's
    // function declarations.
    val basePrompt: Prompt =
      if (usePromptHistory && agentPrompt != null) {
        agentPrompt!!
      } else {
        val existingPrompt = promptProvider.prompt(context)
        val promptBuilder =
          PromptBuilderImpl(project).apply {
            // Copying the provider's functions keeps its declarations next to the tool
            // declarations added below.
            if (existingPrompt != null) {
              addAll(existingPrompt)
              addAllFunctions(existingPrompt.functions)
            }

            memoryProvider?.let { provider ->
              memoryMessage { text(provider.getMemoryPrompt(context), emptyList()) }
            }

            metadata { metadata(Prompt.PromptMetadata(project, userPromptId)) }
            functions { functions(callProcessor.functionDeclaration) }
          }

        promptBuilder.build().also { builtPrompt ->
          val usedAnyFiles =
            builtPrompt.messages.any { message ->
              message.chunks.any { it.filesUsed.isNotEmpty() } ||
                (message is Prompt.ContextMessage && message.files.any { it.attachedByUser })
            }

          // error throws IllegalStateException, so run fails before the harness starts if file
          // context is present without consent.
          if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
            error(
              "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
            )
          }

          if (existingPrompt != null) {
            adjustTokenEstimate(builtPrompt, existingPrompt)
          }
        }
      }
    // Storing the result here is what makes the non-null assertion passed to the harness hold.
    agentPrompt = appendPrompt(project, basePrompt, prompt)

    // Memory is fetched again on each call, so memory that changes during a run reaches the model.
    val promptUpdater: (Prompt) -> Prompt = { builtPrompt ->
      var updatedPrompt = builtPrompt

      memoryProvider?.let { provider ->
        updatedPrompt = updateMemoryInPrompt(project, updatedPrompt, provider.getMemoryPrompt(context))
      }

      val filesWithRecentlyRevertedChanges = context.getFilesWithRecentlyRevertedChanges()
      if (filesWithRecentlyRevertedChanges.isNotEmpty()) {
        updatedPrompt = addRecentlyRevertedFiles(updatedPrompt, project, filesWithRecentlyRevertedChanges)
      }

      getPromptSuffix()?.let {
        updatedPrompt = appendPrompt(project, updatedPrompt, it)
      }
      updatedPrompt
    }

    // Without this callback, a later run with history would restart from the prompt stored at the
    // start of this run.
    val promptCollector = { newPrompt: Prompt -> agentPrompt = newPrompt }

    return AgentHarness.getDefaultHarness().run(
      agentPrompt!!,
      context,
      callProcessor,
      promptUpdater,
      this::processEphemeralMessages,
      promptCollector,
      agentLogger,
      null,
    )
  }

  /**
   * Adds a trailing user message listing the reverted paths joined by ", " (two files give
   * "/a/A.kt, /b/B.kt"); an empty set returns the input unchanged.
   */
  private fun addRecentlyRevertedFiles(
    prompt: Prompt,
    project: Project,
    filesWithRecentlyRevertedChanges: Set<VirtualFile>,
  ): Prompt {
    if (filesWithRecentlyRevertedChanges.isEmpty()) return prompt
    val builder =
      PromptBuilderImpl(project).apply {
        addAll(prompt)
        addAllFunctions(prompt.functions)

        userMessage {
          text(
            """
              Some of the previous changes made to these files have been rolled back by the user:

              ${filesWithRecentlyRevertedChanges.joinToString(", ") { it.path }}

              If you need to edit these files, you should read their contents again before
              proceeding to see which changes have been rolled back. You must not restore these
              changes.
            """
              .trimIndent(),
            emptyList(),
          )
        }
      }
    return builder.build().also { builtPrompt ->
      val usedAnyFiles =
        builtPrompt.messages.any { message ->
          message.chunks.any { it.filesUsed.isNotEmpty() } ||
            (message is Prompt.ContextMessage && message.files.any { it.attachedByUser })
        }

      // Same context-sharing check as the initial build, applied because the rebuilt prompt
      // carries every earlier message.
      if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        error(
          "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
        )
      }

      adjustTokenEstimate(builtPrompt, prompt)
    }
  }

  /**
   * True when trace logging is on for this class's logger or verbose backend tracing is enabled.
   */
  private fun isAgentLoggingEnabled() =
    Logger.getInstance(LlmAgent::class.java).isTraceEnabled ||
      StudioBotFlags.getInstance().isVerboseBackendTracingEnabled()
}
