/*
 * Holds the per-invocation state handed to tools, plus a mutable stop flag declared outside the
 * constructor. Because isAgentStopped is a body property, copy() does not carry it over, so every
 * copy starts unstopped. The permissions, tracker and reporter references are shared between a
 * context and its copies unless they are replaced.
 */
package com.android.studiobot.agentsdk.tools

import com.android.studiobot.agentsdk.agents.RunConfig
import com.android.studiobot.agentsdk.io.AgentDocumentTracker
import com.android.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.android.studiobot.agentsdk.io.PermissionChecker
import com.android.studiobot.datamodel.models.GenerationConfig
import com.android.studiobot.datamodel.models.Model
import com.intellij.openapi.project.Project

/**
 * Internal implementation of the InvocationContext. See [InvocationContext] for details.
 */
internal data class InvocationContextImpl(
  override val project: Project,
  override val isSubAgent: Boolean = false,
  override val tokenUsageReporter: ((Long) -> Unit)? = null,
  override val permissions: PermissionChecker = PermissionChecker(project),
  override val model: Model?,
  override val runConfig: RunConfig,
  override val generationConfig: GenerationConfig,
  override val documentTracker: AgentDocumentTracker = AgentDocumentTrackerImpl(),
) : InvocationContext {

  override var isAgentStopped: Boolean = false
    private set

  override fun stopAgent() {
    isAgentStopped = true
  }
}
