package com.android.studiobot.agentsdk.tools

import com.android.studiobot.agentsdk.agents.RunConfig
import com.android.studiobot.agentsdk.io.AgentDocumentTracker
import com.android.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.android.studiobot.agentsdk.io.PermissionChecker
import com.android.studiobot.datamodel.models.GenerationConfig
import com.android.studiobot.datamodel.models.Model
import com.intellij.openapi.project.Project

/**
 * A container object for values that need to be passed to the tools during an LLM
 * request.
 *
 *
 * This context object is for encapsulating the current state of the agent
 * during an invocation.
 * It provides access to shared services like the [Project] instance and the [Model].
 */
interface InvocationContext {

  /** The IntelliJ project instance. */
  val project: Project

  /** Whether the context belongs to a subagent. */
  val isSubAgent: Boolean

  /** A function to report token usage. */
  val tokenUsageReporter: ((Long) -> Unit)?

  /**
   * A checker to determine if specific actions are allowed.
   */
  val permissions: PermissionChecker

  /** The AI model to use, or null if none is set. */
  val model: Model?

  /** Configuration for the agent's execution flow. */
  val runConfig: RunConfig

  /** Model-specific configuration. */
  val generationConfig: GenerationConfig

  /** A document tracker to manage the state of files accessed during the session */
  val documentTracker: AgentDocumentTracker

  /** Whether the agent has been stopped. */
  val isAgentStopped: Boolean

  /** Stops the agent from running. */
  fun stopAgent()

  /** Returns a new instance of this context with [isSubAgent] set to true and no token usage reporter. */
  fun makeSubAgentContext(): InvocationContext =
    (this as InvocationContextImpl).copy(isSubAgent = true, tokenUsageReporter = null)

  /** Returns a new instance of this context with the given [permissions]. */
  fun withPermissions(permissions: PermissionChecker): InvocationContext =
    (this as InvocationContextImpl).copy(permissions = permissions)

  /**
   * The default methods above cast this to InvocationContextImpl, so only contexts built here, or
   * copied from them, support makeSubAgentContext and withPermissions.
   */
  companion object {

    /** A factory function for creating a new [InvocationContext] instance. */
    fun create(
      project: Project,
      model: Model? = null,
      runConfig: RunConfig = RunConfig(),
      generationConfig: GenerationConfig = GenerationConfig.defaultForAgent(),
      tokenUsageReporter: ((Long) -> Unit)? = null,
      initialChecksums: Map<String, Long> = mapOf(),
    ): InvocationContext {
      // Permissions fall back to PermissionChecker(project) and isSubAgent to false. Each call
      // gets its own tracker seeded with initialChecksums, so separate contexts never share
      // tracked file state.
      return InvocationContextImpl(
        project = project,
        tokenUsageReporter = tokenUsageReporter,
        model = model,
        runConfig = runConfig,
        generationConfig = generationConfig,
        documentTracker = AgentDocumentTrackerImpl(initialChecksums),
      )
    }
  }
}
