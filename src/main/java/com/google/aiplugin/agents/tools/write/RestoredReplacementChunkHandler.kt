package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shows a replacement call recorded earlier: its state is the recorded outcome (the diff of the
 * file it changed, or the error), and handling it again gives the recorded [response] without
 * touching the file.
 */
class RestoredReplacementChunkHandler(
  name: String,
  project: Project,
  override val args: ReplacementChunkArgs,
  private val response: Response,
  val metadata: ToolCallMetadata,
) : ReplacementChunkHandler {
  override val toolName = name
  override val approvalProvider: SettableApprovalProvider? get() = null

  override val state: StateFlow<SingleFileEditHandlerState> = MutableStateFlow(
    response.changedFiles.firstOrNull()?.let {
      SingleFileEditHandlerState.DiffComputed(
        File(args.absolutePath), ToolFileInfo.fromVirtualFile(it.file, project), it.diff.after.orEmpty(), it.diff, project,
        it.isNewFile, ApprovalStatus.ManuallyApproved,
      )
    } ?: if (response.status.isError) SingleFileEditHandlerState.Error(File(args.absolutePath), response.text, project)
    else SingleFileEditHandlerState.Invoked(File(args.absolutePath), project)
  ).asStateFlow()

  override suspend fun handle(): Response = response
}
