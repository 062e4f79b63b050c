package com.google.aiplugin.agents

import com.android.studiobot.agentsdk.agents.RunConfig
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** What an agent run and its tool calls share: the project, the session, the model and its options. */
interface InvocationContext {
  val project: Project

  /** The chat session the run belongs to. */
  val sessionId: String

  /** The id of the agent task, when the caller tracks one; prompts are tagged with it. */
  val agentTaskId: String?

  /** The model that answers; null when the caller has not picked one. */
  val model: Model?

  val runConfig: RunConfig

  val generationConfig: GenerationConfig

  /** The checksums of the files as the agent last read or wrote them. */
  val documentTracker: AgentDocumentTracker

  /** The files whose agent edits the user rolled back since the last call; each is told once. */
  fun getFilesWithRecentlyRevertedChanges(): Set<VirtualFile>

  /**
   * Runs [handler], the agent's call of [tool] with [args]. The chat's context shows the call
   * first, where the user gives the approval that the handler may wait for.
   */
  suspend fun handleToolCall(tool: Tool<*>, args: Any, handler: ToolHandler): Response = handler.handle()

  companion object {
    fun create(
      project: Project,
      sessionId: String,
      model: Model?,
      runConfig: RunConfig = RunConfig(),
      generationConfig: GenerationConfig = GenerationConfig(),
    ): InvocationContext = InvocationContextImpl(project, sessionId, model, runConfig, generationConfig)
  }
}

private class InvocationContextImpl(
  override val project: Project,
  override val sessionId: String,
  override val model: Model?,
  override val runConfig: RunConfig,
  override val generationConfig: GenerationConfig,
) : InvocationContext {
  // No caller tracks agent tasks, so each run tags its prompts with a fresh id.
  override val agentTaskId: String? = null
  override val documentTracker = AgentDocumentTracker()

  // The plug-in offers no rollback of agent edits in this context, so there is nothing to tell.
  override fun getFilesWithRecentlyRevertedChanges(): Set<VirtualFile> = emptySet()
}
