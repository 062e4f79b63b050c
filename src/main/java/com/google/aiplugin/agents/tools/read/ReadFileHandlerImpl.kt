/*
 * Reads a file for an agent tool call: it resolves the path, applies exclusion rules and the
 * user's permission, then returns either an image as a blob or the file's text, optionally cut to
 * a one-based line range. Progress is published on a state flow that starts at Initializing, moves
 * to Invoked (carrying the approval status while permission is pending) and ends at Read or Error.
 * handle wraps doHandle so that cancelling a pending permission prompt leaves the state showing a
 * rejection. Text reads also record a checksum of the whole document in the invocation's document
 * tracker.
 */
package com.google.aiplugin.agents.tools.read

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.AiExcludeService.ExclusionStatus
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.android.tools.idea.studiobot.mimetype.isImage
import com.google.aiplugin.agents.AgentDocumentTracker
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.getAndWaitForPermission
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation
import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFileSystem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The approval provider defaults to the context's user approval provider when that is settable,
 * and to null otherwise.
 */
class ReadFileHandlerImpl(
  val context: ToolContext,
  private val localFileSystem: VirtualFileSystem,
  override val args: ReadFileArgs,
  override val approvalProvider: SettableApprovalProvider? =
    context.userApprovalProvider as? SettableApprovalProvider,
) : ReadFileToolHandler {
  /**
   * Assigned only on the text path, after the document has been found and synced; it stays null
   * for image reads and for every early return.
   */
  private var readFileName: String? = null

  private val _state =
    MutableStateFlow<ReadFileHandlerState>(ReadFileHandlerState.Initializing)
  override val state: StateFlow<ReadFileHandlerState> = _state.asStateFlow()

  override val onFileClick: () -> Unit = {
    navigateToPath(context.project, args.absolutePath, args.startLine, localFileSystem, false)
  }

  /**
   * A cancellation is rethrown after the state is adjusted, so it still reaches the calling
   * coroutine.
   */
  override suspend fun handle(): Response =
    try {
      doHandle()
    } catch (e: CancellationException) {
      // A pending permission request that gets cancelled is shown as rejected.
      (_state.value as? ReadFileHandlerState.Read)?.let {
        if (it.approvalStatus is ApprovalStatus.AskForPermission) {
          _state.value = it.copy(approvalStatus = ApprovalStatus.Rejected)
        }
      }
      (_state.value as? ReadFileHandlerState.Invoked)?.let {
        if (it.approvalStatus is ApprovalStatus.AskForPermission) {
          _state.value = it.copy(approvalStatus = ApprovalStatus.Rejected)
        }
      }
      throw e
    }

  private suspend fun doHandle(): Response {
    val file = findVirtualFile(args.absolutePath, localFileSystem, allowInnerJars = true)
      ?: return Response.error(
        "file not found",
        ToolExecutionStatus.ERR_FILE_NOT_FOUND,
      )
    val project = context.project
    val fileInfo = ToolFileInfo.fromVirtualFile(file, project)
    _state.value = ReadFileHandlerState.Invoked(fileInfo)
    // The exclusion lookup runs inside a read action.
    val exclusionStatus = runReadAction { AiExcludeService.getInstance(project).getExclusionStatus(file) }
    // An aiexclude match blocks the read whether or not the permission model is enabled. Files
    // that are outside the project or ignored by git are rejected here only when the permission
    // model is off.
    if (exclusionStatus == ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
      _state.value = ReadFileHandlerState.Error(
        fileInfo,
        ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
      )
      return Response.error(
        "file blocked by aiexclude",
        ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
      )
    }
    if (!StudioBotFlags.getInstance().isPermissionModelEnabled()) {
      when (exclusionStatus) {
        ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> {
          _state.value = ReadFileHandlerState.Error(
            fileInfo,
            ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
          )
          return Response.error(
            "file not in project",
            ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
          )
        }

        ExclusionStatus.EXCLUDED_BY_GITIGNORE -> {
          _state.value = ReadFileHandlerState.Error(
            fileInfo,
            ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE,
          )
          return Response.error(
            "file blocked by gitignore",
            ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE,
          )
        }

        else -> {}
      }
    }
    // This suspends until a decision is made. Each approval status is republished as an Invoked
    // state, which lets the cancellation handler in handle find an AskForPermission status and
    // turn it into Rejected.
    val approval = context.getAndWaitForPermission(
      request =
        FilePermissionRequest(
          PermissionChecker.Context(context.project, context.permissions),
          args.absolutePath,
          virtualFile = file,
          operation = FileOperation.READ,
        ),
      updateState = { approvalStatus: ApprovalStatus ->
        _state.value = ReadFileHandlerState.Invoked(fileInfo, approvalStatus = approvalStatus)
      },
    )
    // Only an explicit rejection stops the read; any other returned status continues and is stored
    // in the final Read state.
    if (approval == ApprovalStatus.Rejected) {
      _state.value = ReadFileHandlerState.Error(
        fileInfo,
        ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
      return Response.error(
        "User rejected the proposed file read",
        ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }
    // A file with no detected MIME type falls back to UNKNOWN, which is not an image, so it takes
    // the text path.
    val mime = MimeType.forVirtualFile(context.project, file) ?: MimeType.UNKNOWN
    if (mime.isImage) {
      // Image reads skip the document, the checksum and any line range, and they report an empty
      // text output.
      val contents = file.contentsToByteArray()
      val blob = Blob(contents, mimeType = mime)
      _state.value = ReadFileHandlerState.Read(
        file,
        fileInfo,
        output = "",
        blob = blob,
        approvalStatus = approval,
      )
      return Response.success(
        "Read ${contents.size} bytes successfully.",
        blob,
        status = ToolExecutionStatus.OK,
      )
    }
    val document = runReadAction { FileDocumentManager.getInstance().getDocument(file) }
    // A file without a document is reported with the same status as a missing file.
    if (document == null) {
      _state.value = ReadFileHandlerState.Error(fileInfo, ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      return Response.error("could not get document", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    }
    // Force sync the file with disk if we're not dealing with a user holding unsaved edits.
    if (!FileDocumentManager.getInstance().isDocumentUnsaved(document)) {
      // The reload runs on the UI thread through invokeAndWaitIfNeeded. It is skipped for
      // documents with unsaved edits so those edits are not discarded.
      invokeAndWaitIfNeeded { FileDocumentManager.getInstance().reloadFromDisk(document) }
    }
    readFileName = file.name
    val fullText = runReadAction { document.text }
    // The checksum covers the full text even when only a line range is returned.
    context.invocationContext.documentTracker.setChecksum(
      args.absolutePath,
      AgentDocumentTracker.calculateChecksum(fullText),
    )
    val contents =
      if (args.startLine == -1 && args.endLine == -1) {
        fullText
      } else {
        // Line numbers in the arguments are one-based.
        val totalLines = document.lineCount
        val start = args.startLine.coerceAtLeast(1)
        val end = if (args.endLine != -1 && args.endLine <= totalLines) args.endLine else totalLines
        if (start > end) {
          _state.value = ReadFileHandlerState.Error(fileInfo, ToolExecutionStatus.ERR_INVALID_LINE_RANGE)
          return Response.error(
            "line range specified is invalid",
            ToolExecutionStatus.ERR_INVALID_LINE_RANGE,
          )
        }
        runReadAction {
          // The one-based bounds are converted to zero-based line indexes. The end offset stops
          // before the last line's separator, so the returned text has no trailing newline.
          val startOffset = document.getLineStartOffset(start - 1)
          val endOffset = document.getLineEndOffset(end - 1)
          document.getText(TextRange(startOffset, endOffset))
        }
      }
    _state.value = ReadFileHandlerState.Read(
      file,
      displayInfo = fileInfo,
      output = contents,
      approvalStatus = approval,
    )
    return Response.success(contents)
  }
}
