package com.android.studio.ml.bot

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import kotlinx.coroutines.flow.Flow

/**
 * Sends requests to the chat tool window of a project: each kind goes out on its flow, which the
 * tool window's content collects.
 */
interface BotToolWindowService {
  /** Queries to put in the query box. */
  val stageQueryRequests: Flow<StageQueryRequest>
  /** Prompts to send. */
  val sendQueryRequests: Flow<SendQueryRequest>
  /** The latest query to send as the user's. */
  val sendUserQueryRequest: Flow<SendUserQueryRequest>
  /** The latest agent run. */
  val agentRequests: Flow<AgentRequest>

  /** Puts [query] and [attachments] in the query box, for the user to send. */
  fun stageQueryInToolWindow(query: String, attachments: List<Blob>)

  /** Sends [prompt], shown in the chat as [displayText]. */
  fun sendQuery(prompt: Prompt, displayText: String, config: GenerationConfig?, isMarkdown: Boolean)

  /** Sends [query] as if the user typed it, shown as [displayText]. */
  fun sendUserQuery(query: String, displayText: String, config: GenerationConfig?)

  /** Runs [agent] in the current chat session. */
  fun runAgent(agent: Agent, displayText: String, attachments: List<Blob>)

  /** Runs an agent with the project's tools on [prompt], in a session of its own. */
  fun runAgentOnPinnedSession(prompt: Prompt, displayText: String, config: GenerationConfig?, isMarkdown: Boolean)

  /** Runs [agent] in the session on [sessionTopic] (a new one for none), starting from [initialPrompt]. */
  fun runAgentOnPinnedSession(
    agent: Agent,
    displayText: String,
    sessionTopic: String?,
    attachments: List<Blob>,
    initialPrompt: Prompt?,
    config: GenerationConfig?,
    isMarkdown: Boolean,
  )
}

/** A query to put in the query box. */
data class StageQueryRequest(val query: String, val attachments: List<Blob>)

/** A prompt to send, shown as [displayText]. */
data class SendQueryRequest(val prompt: Prompt, val displayText: String, val config: GenerationConfig?, val isMarkdown: Boolean)

/** A query to send as the user's, shown as [displayText]. */
data class SendUserQueryRequest(val query: String, val displayText: String, val config: GenerationConfig?)

/** An agent run: [displayMessage] is shown as the user's message; [initialPrompt], if any, starts it. */
data class AgentRequest(
  val agent: Agent,
  val displayMessage: String,
  val initialPrompt: Prompt?,
  val attachments: List<Blob>,
  val agentRunOption: AgentRunOption,
  val config: GenerationConfig? = null,
  val isMarkdown: Boolean = false,
)

/** The chat session an agent runs in. */
sealed interface AgentRunOption {
  /** The session open in the tool window. */
  object OnCurrentSession : AgentRunOption

  /** The session on [sessionTopic], or a new one for none. */
  data class PinnedToSession(val sessionTopic: String?) : AgentRunOption
}
