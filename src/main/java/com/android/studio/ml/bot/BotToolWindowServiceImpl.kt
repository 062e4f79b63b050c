/*
 * Routes IDE requests into the StudioBot tool window by publishing request objects on shared flows
 * that the window's UI side can collect. Each public entry point first shows the tool window.
 * Then, in the show callback, it launches a coroutine on the EDT that emits one request. Agent
 * runs and staged queries also switch the window to the Agent response mode. Prompt-based queries
 * are wrapped in an LlmAgent and sent down the pinned-session path, so sendQuery and the prompt
 * overload of runAgentOnPinnedSession both end in a single AgentRequest emission.
 */
package com.android.studio.ml.bot

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.util.getCoroutineScope
import com.android.studio.ml.util.getSafeCoroutineScope
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

@StabilityInferred(parameters = 0)
class BotToolWindowServiceImpl(private val project: Project) : BotToolWindowService {
  internal val logger = Logger.getInstance(BotToolWindowServiceImpl::class.java)

  /**
   * With no replay or buffer, emit suspends until the current collectors take the value, and a
   * value emitted while nothing is collecting is dropped.
   */
  private val _stageQueryRequests = MutableSharedFlow<StageQueryRequest>()
  private val _sendQueryRequests = MutableSharedFlow<SendQueryRequest>()
  /**
   * replay = 1 keeps the latest request, so a collector that subscribes after the window opens
   * still receives the most recent one. Each new emission replaces the replayed value.
   */
  private val _agentRequests = MutableSharedFlow<AgentRequest>(replay = 1)
  private val _sendUserQueryRequest = MutableSharedFlow<SendUserQueryRequest>(replay = 1)

  override val stageQueryRequests = _stageQueryRequests
  override val sendQueryRequests = _sendQueryRequests
  override val sendUserQueryRequest = _sendUserQueryRequest
  override val agentRequests: Flow<AgentRequest> = _agentRequests

  override fun stageQueryInToolWindow(query: String, attachments: List<Blob>) {
    logger.debug("Request to populate the query bar:\n$query")

    getToolWindow().show {
      getSafeCoroutineScope(project).launch(Dispatchers.EDT) {
        setResponseMode(ResponseMode.Agent)
        logger.debug("Emitting stageQuery request...")
        // trimIndent strips the common leading indentation from multi-line queries before they
        // reach the query bar.
        _stageQueryRequests.emit(StageQueryRequest(query.trimIndent(), attachments))
      }
    }
  }

  override fun sendQuery(
    prompt: Prompt,
    displayText: String,
    config: GenerationConfig?,
    isMarkdown: Boolean
  ) {
    logger.debug("Request to submit query with display text:\n$displayText")
    runAgentOnPinnedSession(prompt, displayText, config, isMarkdown)
  }

  override fun sendUserQuery(query: String, displayText: String, config: GenerationConfig?) {
    logger.debug("Request to submit user query with display text:\n$displayText")

    getToolWindow().show {
      getCoroutineScope(project).launch(Dispatchers.EDT) {
        _sendUserQueryRequest.emit(SendUserQueryRequest(query, displayText, config))
      }
    }
  }

  override fun runAgent(
    agent: Agent,
    displayText: String,
    attachments: List<Blob>
  ) {
    getToolWindow().show {
      setResponseMode(ResponseMode.Agent)

      getCoroutineScope(project).launch(Dispatchers.EDT) {
        logger.debug("Emitting new agent request...")
        // Unlike the pinned path, this runs on the current session with no initial prompt and
        // passes no config or markdown flag.
        _agentRequests.emit(AgentRequest(agent = agent, displayMessage = displayText, initialPrompt = null, attachments = attachments, agentRunOption = AgentRunOption.OnCurrentSession))
      }
    }
  }

  override fun runAgentOnPinnedSession(
    prompt: Prompt,
    displayText: String,
    config: GenerationConfig?,
    isMarkdown: Boolean
  ) {
    // ideProject is null when the prompt has no metadata, and it is passed as is to
    // ToolsProvider.getTools.
    val ideProject = prompt.promptMetadata?.ideProject
    val agent = LlmAgent(
      tools = ToolsProvider.getTools(ideProject),
    )
    // The prompt becomes the agent's initialPrompt, with no attachments and a null session topic.
    runAgentOnPinnedSession(
      agent = agent,
      displayText = displayText,
      sessionTopic = null,
      attachments = emptyList(),
      initialPrompt = prompt,
      config = config,
      isMarkdown = isMarkdown,
    )
  }

  override fun runAgentOnPinnedSession(
    agent: Agent,
    displayText: String,
    sessionTopic: String?,
    attachments: List<Blob>,
    initialPrompt: Prompt?,
    config: GenerationConfig?,
    isMarkdown: Boolean,
  ) {
    getToolWindow().show {
      setResponseMode(ResponseMode.Agent)
      getCoroutineScope(project).launch(Dispatchers.EDT) {
        _agentRequests.emit(
          AgentRequest(
            agent = agent,
            displayMessage = displayText,
            initialPrompt = initialPrompt,
            attachments = attachments,
            agentRunOption = AgentRunOption.PinnedToSession(sessionTopic),
            config = config,
            isMarkdown = isMarkdown,
          )
        )
      }
    }
  }

  private fun setResponseMode(responseMode: ResponseMode) {
    // see if we already have the correct response mode, so don't need to switch
    val currentSelected = getToolWindow().getCurrentSelectedResponseMode()
    // When the mode already matches, no content is reselected.
    if (currentSelected != responseMode) {
      // Content is matched by display name. If none matches, the current selection stays
      // unchanged.
      val selectedContent = getToolWindow().contentManager.contents.firstOrNull {
        it.displayName == responseMode.displayName
      }
      if (selectedContent != null) {
        // The second argument requests focus for the selected content.
        getToolWindow().contentManager.setSelectedContent(selectedContent, true)
      }
    }
  }

  /**
   * The tool window is looked up by the id "StudioBot" on every call. checkNotNull throws
   * IllegalStateException with this message if no such window is registered for the project.
   */
  private fun getToolWindow() = checkNotNull(ToolWindowManager.getInstance(project).getToolWindow("StudioBot")) {
    "Unable to find the Gemini toolwindow"
  }
}
