package com.google.aiplugin.agents.tools.write

import com.android.tools.idea.studiobot.DiffInfo
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.coroutines.flow.StateFlow

/** Edits one file for the tool [toolName]; the chat shows the [state], with the diff to approve. */
interface SingleFileEditHandler : ToolHandlerWithApproval {
  val toolName: String
  override val state: StateFlow<SingleFileEditHandlerState>
}

/** Where an edit of one file stands. */
sealed class SingleFileEditHandlerState : ToolStateWithApproval {
  override val approvalStatus: ApprovalStatus? get() = null

  /** Nothing is done yet. */
  data object Initializing : SingleFileEditHandlerState()

  /** The file at [path] is being looked up and checked. */
  data class Invoked(val path: File, val project: Project) : SingleFileEditHandlerState()

  /** The edit failed with [message]. */
  data class Error(val path: File, val message: String, val project: Project) : SingleFileEditHandlerState()

  /**
   * The edit is worked out: the [newText] of the file, its [diff], and where its approval stands;
   * once written, [newErrors] lists the errors the edit introduced.
   */
  data class DiffComputed(
    val path: File,
    val fileInfo: ToolFileInfo?,
    val newText: String,
    val diff: DiffInfo,
    val project: Project,
    val isNewFile: Boolean,
    override val approvalStatus: ApprovalStatus,
    val newErrors: List<String> = emptyList(),
  ) : SingleFileEditHandlerState()
}
