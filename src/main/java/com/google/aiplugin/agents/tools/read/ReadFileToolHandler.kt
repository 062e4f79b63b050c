package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.Blob
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.StateFlow

/** Reads a file for a `read_file` call; the chat shows its [state] and opens the file on [onFileClick]. */
interface ReadFileToolHandler : ToolHandlerWithApproval {
  val args: ReadFileArgs
  override val state: StateFlow<ReadFileHandlerState>
  val onFileClick: () -> Unit
}

/** Where a file read stands. */
sealed class ReadFileHandlerState : ToolStateWithApproval {
  override val approvalStatus: ApprovalStatus? get() = null

  /** The file is not looked up yet. */
  data object Initializing : ReadFileHandlerState()

  /** The file is found and being checked; [approvalStatus] is set while permission is asked. */
  data class Invoked(val fileInfo: ToolFileInfo, override val approvalStatus: ApprovalStatus? = null) : ReadFileHandlerState()

  /** The file was read: its text [output], or the [blob] of an image. */
  data class Read(
    val file: VirtualFile,
    val displayInfo: ToolFileInfo,
    val output: String,
    val blob: Blob? = null,
    override val approvalStatus: ApprovalStatus?,
  ) : ReadFileHandlerState()

  /** The read failed with [status]. */
  data class Error(val fileInfo: ToolFileInfo, val status: Response.ToolExecutionStatus) : ReadFileHandlerState()
}
