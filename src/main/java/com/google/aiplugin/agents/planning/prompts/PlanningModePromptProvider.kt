/*
 * Builds the starting prompt of a planning-mode agent: one system message that names the project,
 * its base path and the session's plan file. The plan path is made the same way
 * PlanningModeManager makes it, the artifact directory plus the plan's file name, so the file the
 * model writes is the one opened for review and approval.
 */
package com.google.aiplugin.agents.planning.prompts

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider

/** The instructions of the planning-mode agent: plan first, and change the project only once the plan is approved. */
object PlanningModePromptProvider : PromptProvider {
  /**
   * Runs each time a prompt is built, so the artifact directory is looked up, and made if missing,
   * on every call.
   */
  override suspend fun prompt(context: InvocationContext): Prompt {
    // Joined with '/' exactly as PlanningModeManager.planPath joins it; if the two differ, the
    // agent would write a plan that the review never opens.
    val planFile =
      ArtifactDirectory.getOrCreateArtifactDirectory(context.project, context.sessionId)?.let {
        "${it.path}/${Artifact.IMPLEMENTATION_PLAN.fileName}"
      }
    return PromptBuilderImpl(context.project)
      .apply {
        systemMessage {
          // trimIndent strips the raw string's shared leading indentation, so the model gets
          // flush-left lines.
          text(
            """
              You are a coding assistant working in an IDE on the project "${context.project.name}" at ${context.project.basePath},
              in planning mode. First study the project with your tools, then write an implementation plan in Markdown to
              $planFile: the steps, the files each step changes, and how the result will be checked.
              Do not change any other file until the user has approved the plan. The user may comment on the plan; update
              it to answer the comments and wait for approval again. Once it is approved, carry out the plan step by step.
            """
              .trimIndent(),
            emptyList(),
          )
        }
      }
      .build()
  }
}
