/*
 * Resolves a file path, rejects missing, directory or excluded files, waits for read permission,
 * then builds a text reply from the file's document and PSI structure items. Observers get
 * progress through state flows: approval state, file info, the current page of items and the total
 * item count, which a UI can pair with the click callbacks to navigate. handle wraps tryHandle so
 * that a cancellation during a permission prompt leaves the state as Rejected. Inside tryHandle
 * the steps run in a fixed order: path checks, exclusion check, permission wait, reload from disk,
 * then outline and content extraction in a read action.
 */
package com.google.aiplugin.agents.tools.read

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.AgentDocumentTracker
import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.getAndWaitForPermission
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.permissions.FilePermission
import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiManager
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DefaultReadFileOutlineToolHandler(
  private val context: ToolContext,
  private val localFileSystem: VirtualFileSystem,
  override val args: ReadFileOutlineArgs,
  override val approvalProvider: SettableApprovalProvider? =
    context.userApprovalProvider as? SettableApprovalProvider,
) : ReadFileOutlineToolHandler {

  /**
   * Replaced with a new value each time getAndWaitForPermission reports an approval status, and
   * copied with Rejected if cancellation hits during a prompt.
   */
  private val _state = MutableStateFlow(DefaultToolStateWithApproval(true))
  override val state: StateFlow<DefaultToolStateWithApproval> = _state.asStateFlow()

  private val _fileInfo = MutableStateFlow<ToolFileInfo?>(null)
  override val fileInfo: StateFlow<ToolFileInfo?> = _fileInfo.asStateFlow()

  private val _items = MutableStateFlow<List<StructureItem>>(emptyList())
  override val items: StateFlow<List<StructureItem>> = _items.asStateFlow()

  private val _totalItems = MutableStateFlow(0)
  override val totalItems: StateFlow<Int> = _totalItems.asStateFlow()

  override val onFileClick: () -> Unit = {
    navigateToPath(
      context.project,
      args.absolutePath,
      localFileSystem = localFileSystem,
      silently = false,
    )
  }

  /**
   * Items without a line range pass -1 as the line argument.
   */
  override val onItemClick: (StructureItem) -> Unit = { item ->
    navigateToPath(
      context.project,
      args.absolutePath,
      item.lineRange?.first ?: -1,
      localFileSystem,
      silently = false,
    )
  }

  override suspend fun handle(): Response {
    return try {
      tryHandle()
    } catch (e: CancellationException) {
      // Only reset the status if this tool was asking for permissions
      val lastState = _state.value
      if (lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
        _state.value = lastState.copy(_approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected)
      }
      // Rethrowing keeps coroutine cancellation propagating after the state update.
      throw e
    }
  }

  private suspend fun tryHandle(): Response {
    val file = findVirtualFile(args.absolutePath, localFileSystem, checkForDirs = true)

    if (file == null) {
      return Response.error("file not found", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    }

    if (file.isDirectory) {
      return Response.error(
        "path is a directory; this tool only works on files",
        ToolExecutionStatus.ERR_FILE_IS_DIRECTORY,
      )
    }

    val project = context.project

    // Set before the exclusion and permission checks, so observers see the file info even when a
    // later step returns an error.
    _fileInfo.value = ToolFileInfo.fromVirtualFile(file, project)

    // The lookup runs inside a read action; with the permission model on, a file outside the
    // project or VCS is let through here and the explicit permission request below decides
    // instead.
    val status =
      readAction {
        val exclusionStatus = AiExcludeService.getInstance(project).getExclusionStatus(file)
        if (
          exclusionStatus == AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS &&
          StudioBotFlags.getInstance().isPermissionModelEnabled()
        ) {
          // Override ExclusionStatus to ALLOWED when permission model is on.
          AiExcludeService.ExclusionStatus.ALLOWED
        } else {
          exclusionStatus
        }
      }

    if (status != AiExcludeService.ExclusionStatus.ALLOWED) {
      return when (status) {
        AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS ->
          Response.error("file not in project", ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
        AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE ->
          Response.error(
            "file blocked by aiexclude",
            ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
          )
        AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
          Response.error("file blocked by gitignore", ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)
        // Unreachable because the enclosing if already excludes ALLOWED; the branch keeps the when
        // expression exhaustive.
        AiExcludeService.ExclusionStatus.ALLOWED -> throw IllegalStateException()
      }
    }

    val fileCheckerContext =
      PermissionChecker.Context(
        project = context.project,
        checker = context.permissions,
      )
    val request =
      FilePermissionRequest.request(
        context = fileCheckerContext,
        pathOrUrl = args.absolutePath,
        file = File(args.absolutePath),
        virtualFile = file,
        operation = FilePermission.FileOperation.READ,
      )

    // Suspends until a decision; every intermediate status is pushed into _state so the UI can
    // show the prompt.
    val permissionResult =
      context.getAndWaitForPermission(
        request = request,
        updateState = { status ->
          _state.value = DefaultToolStateWithApproval(status)
        },
      )
    // Only an explicit rejection stops here; any other returned status continues to the read.
    if (permissionResult == UserApprovalProvider.ApprovalStatus.Rejected) {
      return Response.error(
        "user did not allow reading the file",
        ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }

    val document =
      readAction { FileDocumentManager.getInstance().getDocument(file) }
        ?: return Response.error(
          "could not get document",
          ToolExecutionStatus.ERR_FILE_NOT_FOUND,
        )

    // Unsaved editor changes are kept by skipping the reload, so the outline then reflects the
    // in-editor text rather than the disk copy.
    val alreadyEdited = readAction { FileDocumentManager.getInstance().isDocumentUnsaved(document) }
    if (!alreadyEdited) {
      // Force reload any changes made on disk
      invokeAndWaitIfNeeded { FileDocumentManager.getInstance().reloadFromDisk(document) }
    }

    return readAction {
      val psiFile =
        PsiManager.getInstance(project).findFile(file)
          ?: return@readAction Response.error(
            "could not get document",
            ToolExecutionStatus.ERR_FILE_NOT_FOUND,
          )

      val allItems = StructureItem.getStructureItems(psiFile)
      // Holds the count of all items, not just the current page.
      _totalItems.value = allItems.size

      val totalLines = document.lineCount

      val pageSize = 100
      val offset = args.itemOffset
      // With 250 items and offset 200, drop leaves 50 and take keeps all 50; an offset past the
      // end yields an empty page.
      val page = allItems.asSequence().drop(offset).take(pageSize).toList()
      _items.value = page

      val result = StringBuilder()
      result.append("Total lines: $totalLines\n")
      result.append("Total outline items: ${allItems.size}\n")

      val content = document.text
      // The checksum covers the full document text, even when the content shown below is truncated
      // or omitted on later pages.
      context.invocationContext.documentTracker.setChecksum(
        args.absolutePath,
        AgentDocumentTracker.calculateChecksum(content),
      )
      // Only the first page carries file content; later pages return just the counts and the next
      // slice of the outline.
      if (offset == 0) {
        val maxContentLength = 20000
        val displayContent =
          if (content.length > maxContentLength) {
            // A 25000-character file is cut to its first 20000 characters followed by the
            // truncation marker.
            content.substring(0, maxContentLength) + "\n... (truncated)"
          } else {
            content
          }
        result.append("\nFile content:\n")
        // Use tildes since sometimes file contains ``` already
        val codeBlock = if (displayContent.contains("```")) "~~~~" else "```"
        result.append("$codeBlock\n")
        result.append(displayContent)
        result.append("\n$codeBlock\n")
      }

      result.append("\nOutline items (offset $offset):\n")
      for (item in page) {
        result.append("- ${item.path}")
        val lineRange = item.lineRange
        if (lineRange != null) {
          val start = lineRange.first
          val end = lineRange.second
          result.append(" (Lines $start-$end)\n")
        } else {
          result.append("\n")
        }
      }

      // With 250 items at offset 0 this adds "... and 150 more items."; at offset 200, 300 is not
      // below 250, so nothing is added.
      if (offset + pageSize < allItems.size) {
        result.append("\n... and ${allItems.size - (offset + pageSize)} more items.")
      }

      // Becomes the value of the read action, as does the early error returned when no PSI file is
      // found.
      Response.success(result.toString())
    }
  }
}
