package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import kotlinx.coroutines.flow.StateFlow

/** Carries out one tool call. */
interface ToolHandler {
  /** Runs the call and gives its [Response] for the model. */
  suspend fun handle(): Response
}

/** A handler whose call may wait for the user's approval, which the chat shows and asks for. */
interface ToolHandlerWithApproval : ToolHandler {
  /** The state of the call, which the chat shows. */
  val state: StateFlow<ToolStateWithApproval>

  /** Takes the user's decision from the chat; null when the call cannot ask. */
  val approvalProvider: SettableApprovalProvider?
}

/** The state of a call that may need approval. */
interface ToolStateWithApproval {
  /** Where the approval stands; null before it is asked for. */
  val approvalStatus: ApprovalStatus?
}

/** A state that only tracks whether the call [isRunning] and its approval. */
data class DefaultToolStateWithApproval(val isRunning: Boolean, private val _approvalStatus: ApprovalStatus? = null) :
  ToolStateWithApproval {
  constructor(approvalStatus: ApprovalStatus) : this(true, approvalStatus)

  override val approvalStatus: ApprovalStatus?
    get() = _approvalStatus
}

/** What is recorded with a tool call besides its arguments and response, to show it again later. */
class ToolCallMetadata
