package com.google.aiplugin.agents.planning

import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.planning.agent.PlanningModeAgent
import com.google.aiplugin.agents.planning.editor.MarkdownArtifactCommentingSessionEditor.MarkdownArtifactComments
import com.google.aiplugin.agents.planning.prompts.Artifact
import com.google.aiplugin.agents.planning.prompts.ArtifactDirectory
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The planning sessions of a project: whether each session's plan is approved, and its running agent. */
@Service(Service.Level.PROJECT)
class PlanningModeManager(private val project: Project) {
  private class Session {
    val planApproved = MutableStateFlow(false)
    @Volatile var agent: PlanningModeAgent? = null
  }

  private val sessions = ConcurrentHashMap<String, Session>()

  private fun session(sessionId: String) = sessions.getOrPut(sessionId) { Session() }

  fun initializeIfNecessary(sessionId: String) {
    session(sessionId)
  }

  fun onAgentStart(sessionId: String, agent: PlanningModeAgent) {
    session(sessionId).agent = agent
  }

  fun onAgentEnd(sessionId: String, agent: PlanningModeAgent) {
    sessions[sessionId]?.let { if (it.agent === agent) it.agent = null }
  }

  /** Whether the user has approved the plan of [sessionId]. */
  fun isPlanApproved(sessionId: String): StateFlow<Boolean> = session(sessionId).planApproved

  /** Called when the agent has written the plan file of [sessionId]: it is opened for the user to review. */
  fun updatePlanFileAndCommentingSession(sessionId: String) {
    initializeIfNecessary(sessionId)
    navigateToPath(project, planPath(sessionId))
  }

  /**
   * The user approved the plan of [sessionId], with the [comments] left on it, if any; the running
   * agent is told, and its next prompt carries the approval.
   */
  fun approvePlan(sessionId: String, comments: MarkdownArtifactComments?) {
    val session = session(sessionId)
    session.planApproved.value = true
    session.agent?.onPlanApproved(planPath(sessionId), comments)
  }

  private fun planPath(sessionId: String): String =
    ArtifactDirectory.getOrCreateArtifactDirectory(project, sessionId)?.let { "${it.path}/${Artifact.IMPLEMENTATION_PLAN.fileName}" }
      ?: Artifact.IMPLEMENTATION_PLAN.fileName

  companion object {
    fun getInstance(project: Project): PlanningModeManager = project.service()
  }
}
