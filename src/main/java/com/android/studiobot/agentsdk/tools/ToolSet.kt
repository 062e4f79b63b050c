package com.android.studiobot.agentsdk.tools

import com.intellij.openapi.project.Project

/**
 * A ToolSet is a collection of [Tool]s that may be given to the model.
 */
interface ToolSet {
  /** A unique id for the set of tools. */
  val id: ToolSetId

  /**
   * An overall description of how to use the tools.
   */
  val instruction: String?

  /**
   * If true, the tools will be hidden from the model's prompt until the agent explicitly requests
   * them. Actual implementations are responsible for paying attention to this bit and handling
   * tool use requests accordingly.
   */
  val isDeferred: Boolean

  /**
   * A list of tool sets that must be available in order for this tool set to be given to the model.
   */
  val dependencies: List<ToolSetId>

  /**
   * Gets the set of [Tool]s the agent has access to.
   */
  fun getTools(project: Project? = null): List<Tool<*>>

  /**
   * Returns a copy of this tool set with its tools deferred.
   */
  fun makeDeferred(): ToolSet
}
