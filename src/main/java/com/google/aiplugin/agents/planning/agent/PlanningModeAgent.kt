/*
 * Wraps the base LLM agent for planning-mode sessions and leaves AskUserTool out of the tools it
 * offers. Plan approvals and artifact comments from the editor go two ways: to the event channel
 * of the current run, if one is active, and into state flows that getPromptSuffix empties into a
 * single user message for the next prompt. Each run registers the agent with the manager and opens
 * a fresh channel. It then merges that channel's events with the base response flow. The channel
 * is closed and cleared once the response flow completes.
 */
package com.google.aiplugin.agents.planning.agent

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.planning.PlanningModeManager
import com.google.aiplugin.agents.planning.editor.MarkdownArtifactCommentingSessionEditor.MarkdownArtifactComments
import com.google.aiplugin.agents.planning.prompts.PlanningModePromptProvider
import com.google.aiplugin.agents.tools.ui.AskUserTool
import com.intellij.openapi.project.Project
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.update

/**
 * An agent specifically for use in a session in planning mode
 *
 * @param project The IntelliJ project in which to run the agent
 */
class PlanningModeAgent(
  val project: Project,
  val scope: CoroutineScope,
  val sessionId: String,
) :
  LlmAgent(
    PlanningModePromptProvider,
    ToolsProvider.getTools(project)
      .filterNot { it is AskUserTool } // AskUserTool is not offered in planning mode.
      .toSet(),
  ) {
  // Told about the start and end of every run of this agent for the session.
  private val manager = PlanningModeManager.getInstance(project)

  // Comment prompt strings waiting for the next getPromptSuffix call; a persistent list lets
  // update add to it without mutating a shared list.
  private val pendingComments = MutableStateFlow<PersistentList<String>>(persistentListOf())
  // Set by an approval and reset when getPromptSuffix reads it, so the approval text is sent once.
  private val pendingApprovalMessage = MutableStateFlow<Boolean>(false)

  fun onPlanApproved(
    path: String,
    comments: MarkdownArtifactComments?,
  ) {
    // With no active run the channel is null and this event is dropped, but the approval is still
    // queued for the next prompt below.
    planningModeEventChannel.value?.trySend(
      Content.PlanningModeContent.PlanApproved
    )
    if (comments != null) {
      // Comments submitted together with the approval are queued along with it.
      onSubmitComments(path, comments)
    }
    // The order relative to queuing comments does not matter, because getPromptSuffix always
    // writes the approval text before the comments.
    pendingApprovalMessage.value = true
  }

  fun onSubmitComments(path: String, markdownArtifactComments: MarkdownArtifactComments) {
    val promptString: String = markdownArtifactComments.toPromptString(path)
    planningModeEventChannel.value?.trySend(
      Content.PlanningModeContent.ArtifactComments(sessionId, path, promptString)
    )
    // update retries its change if another thread wrote first, so concurrent submissions are not
    // lost.
    pendingComments.update { it.add(promptString) }
  }

  override fun getPromptSuffix(): Prompt? {
    // Reading and clearing in one atomic step means each queued item goes out once. For example,
    // an approval plus two comments become one user message: the approval text, then the two
    // comment strings joined by a newline.
    val comments = pendingComments.getAndUpdate { persistentListOf() }
    val addApprovalMessage = pendingApprovalMessage.getAndUpdate { false }
    // Nothing queued means no suffix is added.
    if (comments.isEmpty() && !addApprovalMessage) {
      return null
    }
    val promptBuilder = PromptBuilderImpl(project)
    promptBuilder.userMessage {
      if (addApprovalMessage) {
        // run matches this exact text with startsWith to emit PlanApproved for the next run.
        text("The implementation plan has been approved by the user.", emptyList())
      }
      if (comments.isNotEmpty()) {
        text(comments.joinToString("\n"), emptyList())
      }
    }
    val prompt = promptBuilder.build()
    val usedAnyFiles =
      prompt.messages.any {
        it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
          (it is Prompt.ContextMessage && it.files.any { file -> file.attachedByUser })
      }
    // If any message used files or user-attached files and context sharing is off, check throws
    // IllegalStateException.
    if (usedAnyFiles) {
      check(ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        "User has not enabled context sharing. This setting must be checked before building a " +
          "prompt that used any files as context."
      }
    }
    return prompt
  }

  override suspend fun processEphemeralMessages(
    context: InvocationContext,
    prompt: Prompt,
    flowCollector: FlowCollector<Content>,
  ): Prompt {
    val ephemeralMessages = EphemeralMessages.getEphemeralMessages(context)
    if (ephemeralMessages.isEmpty()) {
      return prompt
    }
    val promptText = formatAsPrompt(ephemeralMessages)
    // The formatted text is emitted as content before it is appended to the prompt.
    flowCollector.emit(
      Content.PlanningModeContent.EphemeralMessage(promptText)
    )
    val promptBuilder = PromptBuilderImpl(project)
    promptBuilder.userMessage { text(promptText, emptyList()) }
    val ephemeralPrompt = promptBuilder.build()
    val usedAnyFiles =
      ephemeralPrompt.messages.any {
        it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
          (it is Prompt.ContextMessage && it.files.any { file -> file.attachedByUser })
      }
    if (usedAnyFiles) {
      check(ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        "User has not enabled context sharing. This setting must be checked before building a " +
          "prompt that used any files as context."
      }
    }
    // Returns the caller's prompt with the ephemeral user message added after it.
    return appendPrompt(project, prompt, ephemeralPrompt)
  }

  // Non-null only while a run's response flow is still in progress.
  private val planningModeEventChannel =
    MutableStateFlow<Channel<Content.PlanningModeContent>?>(null)

  override suspend fun run(context: InvocationContext, prompt: Prompt): Flow<Content> {
    manager.initializeIfNecessary(sessionId)
    manager.onAgentStart(sessionId, this)
    // Unlimited capacity means trySend from onPlanApproved or onSubmitComments never fails for
    // lack of buffer space.
    val wrappedChannel = Channel<Content.PlanningModeContent>(capacity = Channel.UNLIMITED)
    planningModeEventChannel.value = wrappedChannel
    val responseFlow =
      super.run(context, prompt).onCompletion {
        // Closing the channel ends planningFlow, which lets the merged flow finish.
        wrappedChannel.close()
        planningModeEventChannel.value = null
      }
    val planningFlow = wrappedChannel.consumeAsFlow()

    // A user message whose first text chunk carries the approval text also marks the plan as
    // approved; comments queued with the approval follow it in a second chunk.
    val userMessageText =
      (prompt.messages.last() as? Prompt.UserMessage)
        ?.chunks
        ?.filterIsInstance<Prompt.TextChunk>()
        ?.firstOrNull()
        ?.text ?: ""
    // A last user message whose first text chunk begins with the approval sentence emits
    // PlanApproved at once.
    if (userMessageText.startsWith("The implementation plan has been approved by the user.")) {
      wrappedChannel.trySend(Content.PlanningModeContent.PlanApproved)
    }

    // The merged flow completes only after both sources end; the manager is then told the run is
    // over.
    return merge(responseFlow, planningFlow).onCompletion {
      manager.onAgentEnd(sessionId, this@PlanningModeAgent)
    }
  }

  companion object {
    /**
     * For path p with one comment, the result is a header line naming p, then a block of "----",
     * the comment, its text range, and "----".
     */
    fun MarkdownArtifactComments.toPromptString(path: String): String {
      return "The user left the following comments on $path:\n" +
        comments.joinToString("\n") { comment ->
          "----\nComment: ${comment.comment}\nText range: ${comment.markdownTextRange}\n----"
        }
    }
  }
}
