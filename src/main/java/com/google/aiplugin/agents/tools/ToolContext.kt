package com.google.aiplugin.agents.tools

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.io.File

/**
 * What a tool call works with: the project, the permission checker, the provider of the user's
 * approval (null: calls are approved), the agent run, and the session's storage for the tools'
 * files.
 */
class ToolContext(
  val project: Project,
  val permissions: PermissionChecker,
  val userApprovalProvider: UserApprovalProvider?,
  val invocationContext: InvocationContext,
  val sessionStorage: SessionStorage,
) {
  companion object {
    /**
     * A context for one call in [invocationContext]'s session. With the permission model on, the
     * chat asks the user for what the stored permissions leave open; without it the chat asks
     * nothing, so there is no provider and calls are approved.
     */
    fun create(project: Project, invocationContext: InvocationContext): ToolContext =
      ToolContext(
        project,
        PermissionChecker(project),
        if (StudioBotFlags.getInstance().isPermissionModelEnabled()) DefaultApprovalProvider() else null,
        invocationContext,
        SessionStorage(PathManager.getSystemDir().resolve("agent-sessions").resolve(invocationContext.sessionId).toFile()),
      )
  }
}

/** The files that the tools of one agent session keep, such as search results too long for a reply. */
class SessionStorage(private val directory: File) {
  /** The directory of [toolName]'s files, made when missing. */
  fun getToolStorage(toolName: String): File = File(directory, toolName).apply { mkdirs() }
}
