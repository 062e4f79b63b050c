/*
 * Applies a list of text replacement chunks to one existing file for an agent tool call and
 * reports progress through a state flow that observers can read. A call resolves the file, blocks
 * excluded paths, compares the current text with a checksum from an earlier edit, and computes the
 * new text and diff. It then settles approval, waits for a decision when needed, and writes and
 * saves the document inside a write command and a local history action. After the write it
 * refreshes the stored checksum and optionally reports newly introduced errors. Edits to the
 * implementation plan file in the planning artifact directory get a different success message.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.applyDiffToDocument
import com.google.aiplugin.agents.AgentDocumentTracker
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.fileModifiedBySomeoneElse
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.getPermissionApproval
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.permissions.FilePermission
import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.google.aiplugin.agents.planning.PlanningModeManager
import com.google.aiplugin.agents.planning.prompts.Artifact
import com.google.aiplugin.agents.planning.prompts.ArtifactDirectory
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.analyze.FileCritic
import com.google.aiplugin.agents.tools.analyze.Warning
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.ReadonlyStatusHandler
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One handler instance serves one tool invocation. `handle` should be called once, because every
 * step overwrites `_state`.
 */
class ActiveReplacementChunkHandler(
  override val toolName: String,
  private val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  override val args: ReplacementChunkArgs,
) : ReplacementChunkHandler {

  /**
   * Moves from Initializing to Invoked, and then to either Error or DiffComputed, which is
   * republished as approval and error details change.
   */
  private val _state = MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  /**
   * Null when the context's provider is absent or does not implement SettableApprovalProvider.
   */
  override val approvalProvider: SettableApprovalProvider?
    get() = context.userApprovalProvider as? SettableApprovalProvider

  override suspend fun handle(): Response {
    try {
      return doHandle()
    } catch (e: CancellationException) {
      // If the call is cancelled while a permission prompt is pending, the state is switched to
      // Rejected so observers stop showing the request as open. Any other state is left unchanged.
      val lastState = _state.value
      if (lastState is SingleFileEditHandlerState.DiffComputed
          && lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
        _state.value =
            lastState.copy(approvalStatus = ApprovalStatus.Rejected)
      }
      throw e // Always rethrow to preserve coroutine cancellation semantics.
    }
  }

  private suspend fun doHandle(): Response {
    val project = context.project
    val path = File(args.absolutePath)

    _state.value = SingleFileEditHandlerState.Invoked(path, project)

    // refresh = true asks for the file to be located after a refresh. An IOException and a null
    // result produce different error statuses.
    val resolvedFile =
        try {
          findVirtualFile(args.absolutePath, fileSystem, refresh = true)
        } catch (e: IOException) {
          val errorString = "error accessing file: ${e.message}"
          _state.value = SingleFileEditHandlerState.Error(path, errorString, project)
          return Response.error(errorString, ToolExecutionStatus.ERR_IO_EXCEPTION)
        } ?: run {
          val errorString = FILE_NOT_FOUND
          _state.value = SingleFileEditHandlerState.Error(path, errorString, project)
          return Response.error(errorString, ToolExecutionStatus.ERR_FILE_NOT_FOUND)
        }
    val aiExcludeService = AiExcludeService.getInstance(context.project)
    val excludeStatus = aiExcludeService.getExclusionStatus(resolvedFile)
    // aiexclude blocking applies whether or not the permission model is enabled.
    if (excludeStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
      val error = FILE_BLOCKED_BY_AIEXCLUDE
      _state.value = SingleFileEditHandlerState.Error(path, error, project)
      return Response.error(error, ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
    }

    // The gitignore and outside-project checks run only when the permission model flag is off.
    if (!StudioBotFlags.getInstance().isPermissionModelEnabled()) {
      if (excludeStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE) {
        val error = FILE_BLOCKED_BY_GITIGNORE
        _state.value = SingleFileEditHandlerState.Error(path, error, project)
        return Response.error(error, ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)
      }

      if (excludeStatus == AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS) {
        val error = FILE_NOT_IN_PROJECT
        _state.value = SingleFileEditHandlerState.Error(path, error, project)
        return Response.error(error, ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
      }
    }

    // The document is fetched under a read action. A null document is reported with the
    // file-not-found status, but with its own message.
    val document =
        runReadAction<Document?> { FileDocumentManager.getInstance().getDocument(resolvedFile) }
             ?: run {
      val errorString = COULD_NOT_GET_DOCUMENT
        _state.value = SingleFileEditHandlerState.Error(path, errorString, project)
        return Response.error(errorString, ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    }

    val originalContent = document.text
    val tracker = context.invocationContext.documentTracker
    // A checksum is stored only after a previous successful write through the tracker, so a first
    // edit skips this check. A mismatch means the text changed since that write, and the edit is
    // refused. The `error!!` relies on fileModifiedBySomeoneElse returning an error response.
    val storedChecksumBeforeEdits = tracker.getChecksum(args.absolutePath)
    if (storedChecksumBeforeEdits != null) {
      val currentChecksum = AgentDocumentTracker.calculateChecksum(originalContent)
      if (currentChecksum != storedChecksumBeforeEdits) {
        return Response.fileModifiedBySomeoneElse(args.absolutePath).also {
          _state.value = SingleFileEditHandlerState.Error(path, it.error!!, project)
        }
      }
    }

    // Chunks are copied field by field into ReplacementChunk and processed with the default
    // ApplyReplacementsConfig.
    val replacementResult =
        ReplacementChunkProcessor.handleReplaceFileContent(
            originalContent,
            args.replacementChunks.map {
              ReplacementChunk(
                  it.targetContent,
                  it.replacementContent,
                  it.startLine,
                  it.endLine,
                  it.allowMultiple,
              )
            },
            ApplyReplacementsConfig(),
        )

    // The edit is rejected only when some chunk failed and no diff came out. For example, with
    // three chunks where one fails, both flags are true and the edit continues, with the failure
    // reported later in the result message.
    val hasFailures = replacementResult.errorMessage.isNotBlank()
    val hasSuccess = !replacementResult.diffInfo.diffString.isNullOrBlank()
    if (hasFailures && !hasSuccess) {
      val errorMessage =
          "All replacements failed:\n${replacementResult.errorMessage}"
          Logger.getInstance(ActiveReplacementChunkHandler::class.java).warn(errorMessage)
          // The UI state gets the short NO_OCCURRENCES_FOUND text, while the tool response carries
          // the full per-chunk error list.
          _state.value = SingleFileEditHandlerState.Error(path, NO_OCCURRENCES_FOUND, project)
          return Response.error(errorMessage, ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE)
    }

    val diff = replacementResult.diffInfo
    val newDocumentText = replacementResult.finalContent
    val toolFileInfo = ToolFileInfo.fromVirtualFile(resolvedFile, project)
    val planSessionId = context.invocationContext.sessionId
    // The artifact directory is looked up or created only when planning mode is on. Otherwise it
    // stays null, which disables both the auto-approval and the plan-file branch below.
    val artifactDirectory = if (StudioBotFlags.getInstance().isPlanningModeEnabled()) {
      ArtifactDirectory.getOrCreateArtifactDirectory(project, planSessionId)
    } else {
      null
    }

    // Files directly or indirectly under the artifact directory are auto-approved first. Next
    // comes the permission model, and last the provider's current status. With no provider at all,
    // the edit is auto-approved.
    val initialApprovalStatus =
        if (artifactDirectory != null && VfsUtilCore.isAncestor(artifactDirectory, resolvedFile, false)) {
          ApprovalStatus.AutoApproved
        } else if (StudioBotFlags.getInstance().isPermissionModelEnabled()) {
          val filePermissionRequest =
              FilePermissionRequest(
                  context = PermissionChecker.Context(context.project, context.permissions),
                  pathOrUrl = args.absolutePath,
                  file = path,
                  operation = FilePermission.FileOperation.WRITE,
                  virtualFile = resolvedFile,
              )
          context.getPermissionApproval(filePermissionRequest)
        } else {
          context.userApprovalProvider?.approvalStatus ?: ApprovalStatus.AutoApproved
        }

    // The diff is published before waiting so the UI can show the proposed change alongside the
    // pending status.
    _state.value =
        SingleFileEditHandlerState.DiffComputed(
            path,
            toolFileInfo,
            newDocumentText,
            diff,
            project,
            false,
            initialApprovalStatus,
        )

    // If the permission check already resolved it (e.g. auto-approved), use that.
    // Otherwise, wait for the UI to make a decision.
    val approvalStatus =
        initialApprovalStatus as? ApprovalStatus.Decision
            ?: context.userApprovalProvider?.waitForApprovalDecision()
            ?: ApprovalStatus.AutoApproved

    // The state is republished with the final decision so observers see it replace the pending
    // status.
    _state.value =
        SingleFileEditHandlerState.DiffComputed(
            path,
            toolFileInfo,
            newDocumentText,
            diff,
            project,
            false,
            approvalStatus,
        )

    // No write happens on rejection, and the state already shows Rejected from the update above.
    if (approvalStatus == ApprovalStatus.Rejected) {
      return Response.error(
          "User rejected the proposed change.", ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL)
    }
    // Critic analysis before the write gives a baseline. analyzeChanges compares against it later
    // to find only the issues introduced by this edit.
    val analysisBeforeWrite =
        if (StudioBotFlags.getInstance().isAgentCriticEnabled()) {
          FileCritic.analyzeFile(project, resolvedFile)
        } else {
          null
        }

    // The editing action is marked as AI code generation before the document changes.
    AiCodeEditingActionListener.setCodeEditingAction(
        AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION)
    // The local history action groups this write under the Gemini activity id. It is finished in
    // the finally block even if the write command throws.
    val subAction =
        LocalHistory.getInstance()
            .startAction(
                "Agent Mode - replace text",
                DEFAULT_GEMINI_ACTIVITY_ID
            )
    try {
      WriteCommandAction.runWriteCommandAction(
          project,
          AgentsCoreBundle.message("sml.studiobot.tools.file.edit.command.name", path.name),
          null,
          Runnable {
            // Files in project content are made writable first. Files outside project content skip
            // this step.
            if (ProjectFileIndex.getInstance(project).isInContent(resolvedFile)) {
              ReadonlyStatusHandler.getInstance(project)
                  .ensureFilesWritable(listOf(resolvedFile))
            }
            // `diff.after!!` assumes the processor always supplies post-edit text for a diff that
            // reached this point.
            applyDiffToDocument(document, diff.after!!)
            FileDocumentManager.getInstance().saveDocument(document)
            // Edits are flushed for the critic only when a baseline was taken, so the later
            // comparison sees the written text.
            if (analysisBeforeWrite != null) {
              FileCritic.flushDocumentEdits(project, document)
            }
          },
      )
    } finally {
      subAction.finish()
    }

    // The checksum is recomputed from the saved text so the next edit of this file in the same
    // invocation passes the outside-modification check.
    context.invocationContext.documentTracker.setChecksum(
        args.absolutePath,
        AgentDocumentTracker.calculateChecksum(document.text),
    )
    val diffAnalysis = analysisBeforeWrite?.let { FileCritic.analyzeChanges(project, resolvedFile, it) }
    val introducedIssues = diffAnalysis?.introduced ?: emptyList()
    // Only ERROR-severity introduced issues are surfaced to the UI, as plain descriptions.
    val newErrors =
        introducedIssues
            .filter { it.severity == Warning.Severity.ERROR }
            .map { it.description }
    val currentState = _state.value
    // The state is updated only if it is still DiffComputed, keeping the approval status and other
    // fields through copy.
    if (newErrors.isNotEmpty() && currentState is SingleFileEditHandlerState.DiffComputed) {
      _state.value = currentState.copy(newErrors = newErrors)
    }
    val filePath = resolvedFile.toNioPath()
    val fileChange =
        FileChange(
            absolutePath = filePath,
            file = resolvedFile,
            diff = diff,
            isNewFile = false,
        )
    // For a partial edit, the chunk failures come before the write summary. The summary includes
    // the critic's description only when it found introduced issues.
    val resultMessage = buildString {
      if (hasFailures) {
        append("Partial edit applied, some replacement blocks could not be applied:\n")
        append(replacementResult.errorMessage)
        append("\n")
      }
      append(
          if (diffAnalysis != null && diffAnalysis.introduced.isNotEmpty()) {
            diffAnalysis.describe("file was written", project, resolvedFile)
          } else {
            "file was written"
          })
    }
    // This branch applies only to the plan file directly inside the artifact directory. Its fixed
    // messages replace resultMessage, so partial-failure and critic text are not returned.
    if (
      resolvedFile.parent == artifactDirectory &&
        path.name == Artifact.IMPLEMENTATION_PLAN.fileName
    ) {
      val planningModeManager = PlanningModeManager.getInstance(project)
      planningModeManager
        .updatePlanFileAndCommentingSession(context.invocationContext.sessionId)

      // The approval flag is read once at this moment, which decides which of the two messages the
      // agent receives.
      val isPlanApproved =
        planningModeManager
          .isPlanApproved(context.invocationContext.sessionId)
          .value

      return if (isPlanApproved) {
        Response.success(
          message = "The implementation plan has been updated.",
          changedFiles = listOf(fileChange),
        )
      } else {
        Response.success(
          message = "The implementation plan has been updated, but it has not been approved yet. You must wait for the user to approve the plan before proceeding.",
          changedFiles = listOf(fileChange),
        )
      }
    }
    return Response.success(resultMessage, changedFiles = listOf(fileChange))
  }
}
