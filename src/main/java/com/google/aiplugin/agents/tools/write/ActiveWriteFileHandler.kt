/*
 * Writes the full text from the tool arguments into one file, which may already exist or may need
 * to be created, and reports the outcome as a Response. The file first passes exclusion checks and
 * gets a diff against its current text. The handler then publishes that diff with an approval
 * status and waits for a decision. Only after approval does it create any missing file, check the
 * file again and compare its checksum. It then writes and saves the document in one command and
 * records the new checksum. Every step is published through the state flow, so observers can
 * follow the edit from Invoked to DiffComputed or Error.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.applyDiffToDocument
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.aiplugin.agents.AgentDocumentTracker
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.Response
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
import com.google.aiplugin.agents.tools.analyze.FileCritic
import com.google.aiplugin.agents.tools.analyze.Warning
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.ReadonlyStatusHandler
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import java.io.IOException
import java.nio.file.InvalidPathException
import java.nio.file.Paths
import java.util.concurrent.CancellationException

/**
 * Implementation for the [WriteFileHandler]. Shows diff, file info and other metadata.
 */
internal class ActiveWriteFileHandler(
  override val toolName: String,
  private val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  override val args: WriteFileToolArgs,
) : WriteFileHandler {
  /**
   * Outcome of checkAndParseFileChange: Ok carries the loaded document and the diff from its
   * current text, Error carries the reason and status for the Response, and NoChangeNeeded ends
   * the call with success without writing.
   */
  sealed interface FileCheckResult {
    class Ok(val document: Document, val diffInfo: DiffInfo) : FileCheckResult

    class Error(val message: String, val executionStatus: Response.ToolExecutionStatus) :
      FileCheckResult

    class NoChangeNeeded(val message: String) : FileCheckResult
  }

  /**
   * Written only by this handler; observers read it through state. It moves from Initializing to
   * Invoked, then to DiffComputed (copied later to add fileInfo or newErrors) or to Error.
   */
  @VisibleForTesting
  val _state: MutableStateFlow<SingleFileEditHandlerState> =
    MutableStateFlow(SingleFileEditHandlerState.Initializing)

  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  /**
   * Null when the context's provider is absent or is not a SettableApprovalProvider.
   */
  override val approvalProvider: SettableApprovalProvider?
    get() = context.userApprovalProvider as? SettableApprovalProvider

  /**
   * Compares normalized absolute paths, so ".." segments cannot escape the directory.
   * Path.startsWith matches whole name elements, so /a/art/x.md is inside /a/art, but /a/art2/x.md
   * is not. A path that cannot be parsed counts as outside, so it is not auto-approved.
   */
  private fun isInsideDirectory(file: File, directory: VirtualFile): Boolean {
    return try {
      val base = Paths.get(directory.path).toAbsolutePath().normalize()
      file.toPath().toAbsolutePath().normalize().startsWith(base)
    } catch (e: InvalidPathException) {
      false
    }
  }

  /**
   * If the coroutine is cancelled while the user is still being asked, the pending prompt is
   * marked Rejected so it does not stay open. The exception is then rethrown so that cancellation
   * still propagates.
   */
  override suspend fun handle(): Response {
    try {
      return doHandle()
    } catch (e: CancellationException) {
      val lastState = _state.value
      if (
        lastState is SingleFileEditHandlerState.DiffComputed &&
          lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission
      ) {
        _state.value = lastState.copy(approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected)
      }
      throw e
    }
  }

  /**
   * Each Error result also sets the Error state before returning. The gitignore and not-in-project
   * exclusions block the write only while the permission model is off; when it is on, doHandle
   * sends a permission request instead. An .aiexclude exclusion always blocks.
   */
  @Suppress("UnstableApiUsage")
  fun checkAndParseFileChange(
    file: File,
    virtualFile: VirtualFile,
    project: Project,
    newText: String,
    isNewFile: Boolean,
  ): FileCheckResult {
    val exclusionStatus =
      AiExcludeService.getInstance(context.project).getExclusionStatus(virtualFile)
    if (exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
      return FileCheckResult.Error(
          FILE_BLOCKED_BY_AIEXCLUDE,
          Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
        )
        .also { _state.value = SingleFileEditHandlerState.Error(file, it.message, project) }
    } else if (
      !StudioBotFlags.getInstance().isPermissionModelEnabled() &&
        exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE
    ) {
      return FileCheckResult.Error(
          FILE_BLOCKED_BY_GITIGNORE,
          Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE,
        )
        .also { _state.value = SingleFileEditHandlerState.Error(file, it.message, project) }
    } else if (
      !StudioBotFlags.getInstance().isPermissionModelEnabled() &&
        exclusionStatus == AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS
    ) {
      return FileCheckResult.Error(
          "file not in project or vcs roots",
          Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
        )
        .also { _state.value = SingleFileEditHandlerState.Error(file, it.message, project) }
    }

    // The document is fetched under a read action; a null document is reported as
    // ERR_FILE_NOT_FOUND.
    val document = runReadAction { FileDocumentManager.getInstance().getDocument(virtualFile) }
    if (document == null) {
      return FileCheckResult.Error(
          COULD_NOT_GET_DOCUMENT,
          Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
        )
        .also { _state.value = SingleFileEditHandlerState.Error(file, it.message, project) }
    }

    // Skipped for new files: a just-created file is empty, so an empty args.text would otherwise
    // be reported as no change and the creation would never be reported.
    if (!isNewFile && newText == document.text) {
      return FileCheckResult.NoChangeNeeded("new text is identical to the file's current contents")
    }

    return FileCheckResult.Ok(document, getDiffInfo(document.text, newText))
  }

  /**
   * Runs checkAndParseFileChange twice for an existing file: once before approval to build the
   * diff, and again after approval because the file may have changed while waiting. A new file is
   * checked only after it has been created.
   */
  suspend fun doHandle(): Response {
    val project = context.project
    val file = File(args.absolutePath)
    _state.value = SingleFileEditHandlerState.Invoked(file, project)

    val existingFile = findVirtualFile(args.absolutePath, fileSystem, true)
    // With no existing file, the diff is computed from empty text to args.text, so every line
    // counts as added.
    val diffInfo =
      existingFile?.let {
        when (val result = checkAndParseFileChange(file, it, project, args.text, false)) {
          is FileCheckResult.Error -> {
            return Response.error(result.message, result.executionStatus).also {
              _state.value = SingleFileEditHandlerState.Error(file, result.message, project)
            }
          }
          is FileCheckResult.NoChangeNeeded -> {
            // Published with a diff whose old and new text are both args.text and whose counts are
            // zero, and marked AutoApproved so no prompt is shown.
            _state.value =
              SingleFileEditHandlerState.DiffComputed(
                file,
                ToolFileInfo.fromVirtualFile(it, project),
                args.text,
                DiffInfo("", 0, 0, args.text, args.text),
                project,
                false,
                UserApprovalProvider.ApprovalStatus.AutoApproved,
              )
            return Response.success("file already contains the specified content")
          }
          is FileCheckResult.Ok -> {
            result.diffInfo
          }
        }
      } ?: getDiffInfo("", args.text)

    val isNewFile = existingFile == null
    val fileInfo = existingFile?.let { ToolFileInfo.fromVirtualFile(it, project) }

    // Null unless planning mode is on; it drives both the auto-approval below and the detection of
    // the implementation plan at the end.
    val agentArtifacts =
      if (StudioBotFlags.getInstance().isPlanningModeEnabled()) {
        ArtifactDirectory.getOrCreateArtifactDirectory(project, context.invocationContext.sessionId)
      } else {
        null
      }

    // The first matching rule wins: writes inside the artifact directory, then a permission-model
    // request, then the provider's current status. With no provider at all, the write is
    // AutoApproved.
    val approvalStatus =
      if (agentArtifacts != null && isInsideDirectory(file, agentArtifacts)) {
        // Auto-approve writing to the artifact directory.
        UserApprovalProvider.ApprovalStatus.AutoApproved
      } else if (StudioBotFlags.getInstance().isPermissionModelEnabled()) {
        val request =
          FilePermissionRequest(
            context = PermissionChecker.Context(context.project, context.permissions),
            pathOrUrl = args.absolutePath,
            file = file,
            operation = FilePermission.FileOperation.WRITE,
            virtualFile = existingFile,
          )
        context.getPermissionApproval(request)
      } else {
        context.userApprovalProvider?.approvalStatus
          ?: UserApprovalProvider.ApprovalStatus.AutoApproved
      }
    // Published before the decision so the UI can show the diff alongside the pending status.
    _state.value =
      SingleFileEditHandlerState.DiffComputed(
        file,
        fileInfo,
        args.text,
        diffInfo,
        project,
        isNewFile,
        approvalStatus,
      )

    // A status that is already a Decision is used as it is. Otherwise the call suspends until the
    // provider answers, and with no provider it falls back to AutoApproved.
    val decision =
      approvalStatus as? UserApprovalProvider.ApprovalStatus.Decision
        ?: context.userApprovalProvider?.waitForApprovalDecision()
        ?: UserApprovalProvider.ApprovalStatus.AutoApproved

    val approvedState =
      SingleFileEditHandlerState.DiffComputed(
        file,
        fileInfo,
        args.text,
        diffInfo,
        project,
        isNewFile,
        decision,
      )
    // Kept in approvedState so later updates can copy it with the approval decision preserved.
    _state.value = approvedState
    // After a rejection the state stays DiffComputed with the Rejected decision, and nothing has
    // been created on disk yet.
    if (decision == UserApprovalProvider.ApprovalStatus.Rejected) {
      return Response.error(
        "User rejected the proposed change.",
        Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }

    // A missing file is created only after approval. Both an IOException and a null result from
    // createFile end with ERR_IO_EXCEPTION and an Error state.
    val virtualFile =
      existingFile
        ?: try {
          createFile(fileSystem, args.absolutePath)
        } catch (e: IOException) {
          val message = "could not create file: ${e.message}"
          _state.value = SingleFileEditHandlerState.Error(file, message, project)
          return Response.error(message, Response.ToolExecutionStatus.ERR_IO_EXCEPTION)
        }
          ?: run {
            _state.value =
              SingleFileEditHandlerState.Error(file, "could not create file", project)
            return Response.error(
              "could not create file",
              Response.ToolExecutionStatus.ERR_IO_EXCEPTION,
            )
          }

    // Exclusion rules can be checked for a new file only now that it exists. For an existing file,
    // this re-reads the document in case it changed during the approval wait.
    val checkResult = checkAndParseFileChange(file, virtualFile, project, args.text, isNewFile)
    val document =
      when (checkResult) {
        is FileCheckResult.Error -> {
          // Deletes the file this call just created, so a blocked write leaves no empty file
          // behind.
          if (isNewFile) {
            writeAction { virtualFile.delete(this) }
          }
          return Response.error(checkResult.message, checkResult.executionStatus).also {
            _state.value = SingleFileEditHandlerState.Error(file, checkResult.message, project)
          }
        }
        is FileCheckResult.NoChangeNeeded -> {
          // Reached when the existing file already holds args.text by the time approval is given.
          _state.value =
            SingleFileEditHandlerState.DiffComputed(
              file,
              fileInfo,
              args.text,
              DiffInfo("", 0, 0, args.text, args.text),
              project,
              isNewFile,
              UserApprovalProvider.ApprovalStatus.AutoApproved,
            )
          return Response.success("file already contains the specified content")
        }
        is FileCheckResult.Ok -> {
          if (isNewFile) {
            // File info for a new file can only be built after creation. Copying approvedState keeps the
            // approval decision already shown.
            _state.value = approvedState.copy(fileInfo = ToolFileInfo.fromVirtualFile(virtualFile, project))
          }
          checkResult.document
        }
      }

    // Check if someone else modified the file.
    val expectedChecksum =
      context.invocationContext.documentTracker.getChecksum(args.absolutePath)

    // Runs only when the tracker has recorded a checksum for this path. A new file gets -1 here,
    // so it fails the check against any recorded value other than -1.
    if (expectedChecksum != null) {
      // A new file has no readable contents, so a dummy checksum is used for it.
      val currentChecksum =
        if (isNewFile) -1L
        else AgentDocumentTracker.calculateChecksum(document.text)

      if (currentChecksum != expectedChecksum) {
        // As for a failed check above, the file this call just created is not left behind.
        if (isNewFile) writeAction { virtualFile.delete(this) }
        return Response.fileModifiedBySomeoneElse(args.absolutePath).also {
          _state.value =
            SingleFileEditHandlerState.Error(file, it.error!!, project)
        }
      }
    }

    // Get errors before writing.
    val errorsBeforeWrite =
      if (!StudioBotFlags.getInstance().isAgentCriticEnabled()) {
        null
      } else {
        FileCritic.analyzeFile(project, virtualFile)
      }

    // Mark the content change as AI generated for metrics
    AiCodeEditingActionListener.setCodeEditingAction(
      AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION
    )

    // Groups all the changes made in this block as a single entry in local history.
    val changeAction =
      LocalHistory.getInstance().startAction("Agent Mode - write file", DEFAULT_GEMINI_ACTIVITY_ID)
    try {
      // Runs as one undoable write command. Read-only status is cleared only for files in project
      // content.
      WriteCommandAction.runWriteCommandAction(
        project,
        AgentsCoreBundle.message("sml.studiobot.tools.file.edit.command.name", file.name),
        null,
        {
          if (ProjectFileIndex.getInstance(project).isInContent(virtualFile)) {
            ReadonlyStatusHandler.getInstance(project).ensureFilesWritable(listOf(virtualFile))
          }
          // Saved inside the command so the file on disk matches the document before the checksum
          // and analysis that follow.
          applyDiffToDocument(document, args.text)
          FileDocumentManager.getInstance().saveDocument(document)

          // Flushes pending edits only when the critic is active, so analyzeChanges sees the new
          // text.
          errorsBeforeWrite?.let {
            FileCritic.flushDocumentEdits(project, document)
          }
        },
      )
    } finally {
      changeAction.finish()
    }

    // Records the checksum of the written text, so the next write to this path passes the
    // comparison above unless someone else edits the file in between.
    context.invocationContext.documentTracker.setChecksum(
      args.absolutePath,
      AgentDocumentTracker.calculateChecksum(document.text),
    )

    // Only problems introduced by this write, and only those of ERROR severity, are kept as error
    // descriptions for the state.
    val analysisResults = errorsBeforeWrite?.let { FileCritic.analyzeChanges(project, virtualFile, it) }
    val errors = analysisResults?.introduced?.filter { it.severity == Warning.Severity.ERROR }?.map { it.description }

    // Copying the current DiffComputed keeps its decision and file info and adds only the new
    // errors.
    if (!errors.isNullOrEmpty() && _state.value is SingleFileEditHandlerState.DiffComputed) {
      val oldValue = _state.value as SingleFileEditHandlerState.DiffComputed
      _state.value = oldValue.copy(newErrors = errors)
    }

    // The diff reported here is the one computed before approval, measured against the file's text
    // at the first check.
    val fileChange = FileChange(virtualFile.toNioPath(), virtualFile, diffInfo, isNewFile)
    // analysisResults.describe is used when any problem was introduced, whatever its severity,
    // while the state above lists only ERROR-severity problems.
    val successMessage =
      if (analysisResults == null || analysisResults.introduced.isEmpty()) {
        "file was written"
      } else {
        analysisResults.describe("file was written", project, virtualFile)
      }
    // The file counts as the plan when it sits directly in the session's artifact directory and is
    // named after the implementation-plan artifact. Writing it refreshes the plan and commenting
    // session, and the message tells the agent whether the plan is already approved.
    if (virtualFile.parent == agentArtifacts && file.name == Artifact.IMPLEMENTATION_PLAN.fileName) {
      val planningModeManager = PlanningModeManager.getInstance(project)
      planningModeManager.updatePlanFileAndCommentingSession(context.invocationContext.sessionId)
      if (planningModeManager.isPlanApproved(context.invocationContext.sessionId).value) {
        return Response.success(
          "The implementation plan has been updated.",
          changedFiles = listOf(fileChange),
        )
      }
      return Response.success(
        "The implementation plan has been updated, but it has not been approved yet. You must wait for the user to approve the plan before proceeding.",
        changedFiles = listOf(fileChange),
      )
    }

    // The usual result for any other file: the success message plus the single changed file.
    return Response.success(
      message = successMessage,
      changedFiles = listOf(fileChange),
    )
  }
}
