/*
 * Defines a permission that decides file access requests by operation, file type and whether the
 * file belongs to the open project. The create overloads all funnel into one builder, which
 * derives the id from the operations and types keys along with a default display name and hint.
 * Matching narrows the request first by operation and type, then by project membership and then by
 * exclusion status, before handing back the stored decision. Project membership is resolved by the
 * companion's read-locked checks through the IDE file index. A null result from match means this
 * permission gives no decision for the request.
 */
package com.google.aiplugin.agents.permissions

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation
import com.google.aiplugin.agents.permissions.FilePermission.FileOperations
import com.google.aiplugin.agents.permissions.FilePermission.FileType
import com.google.aiplugin.agents.permissions.FilePermission.FileTypes
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.FileIndexFacade
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.io.File

class ProjectFilePermission(
    val fileOperations: FileOperations,
    val fileTypes: FileTypes,
    override val defaultState: PermissionState,
    id: String,
    displayName: String,
    hint: String,
    icon: ToolIcon = fileOperations.icon(),
) : Permission(id, displayName, hint, icon) {

    companion object {
        fun create(
            operation: FileOperation,
            fileType: FileType,
            defaultState: PermissionState = PermissionState.STATE_ASK,
        ): ProjectFilePermission =
            create(operation, FileTypes(fileType, true), defaultState)

        fun create(
            operations: FileOperations,
            fileType: FileType,
            defaultState: PermissionState = PermissionState.STATE_ASK,
        ): ProjectFilePermission =
            create(operations, FileTypes(fileType, true), defaultState)

        fun create(
            operation: FileOperation,
            fileTypes: FileTypes,
            defaultState: PermissionState = PermissionState.STATE_ASK,
        ): ProjectFilePermission =
            create(FileOperations(operation), fileTypes, defaultState)

        /**
         * Every other overload ends here, so ids always take the form project.<operations
         * key>.<types key>.
         */
        fun create(
            operations: FileOperations,
            fileTypes: FileTypes,
            defaultState: PermissionState = PermissionState.STATE_ASK,
            displayName: String = constructDisplayName(operations, fileTypes, true),
            hint: String = constructHint(operations, fileTypes, true),
        ): ProjectFilePermission {
            return ProjectFilePermission(
                operations,
                fileTypes,
                defaultState,
                "project.${operations.key()}.${fileTypes.key()}",
                displayName,
                hint,
            )
        }

        /**
         * When the path has no virtual file, the check climbs through parent directories until one
         * resolves; reaching the root without a match yields false.
         */
        @RequiresReadLock
        fun isInProject(file: File, project: Project): Boolean {
            val vFile = findVirtualFile(file.path)
            if (vFile != null) {
                return isInProject(vFile, project)
            } else {
                // If not found, check the parent directory instead.
                return file.parentFile?.let { isInProject(it, project) } ?: false
            }
        }

        @RequiresReadLock
        fun isInProject(virtualFile: VirtualFile, project: Project): Boolean {
            val fileIndex = FileIndexFacade.getInstance(project)
            // Library, ignored and excluded files count as inside the project here, so project
            // permissions still govern them.
            if (fileIndex.isInContent(virtualFile)
                || fileIndex.isInLibrary(virtualFile)
                || fileIndex.isUnderIgnored(virtualFile)
                || fileIndex.isExcludedFile(virtualFile)
            ) {
                return true
            }
            // The fallback ancestor check is non-strict, so the guessed project directory itself
            // counts as inside.
            if (DumbService.getInstance(project).isDumb) {
                // While indexing, fall back to checking whether the file is under the project directory.
                return ProjectUtil.guessProjectDir(project)
                    ?.let { VfsUtilCore.isAncestor(it, virtualFile, false) } ?: false
            }
            return false
        }
    }

    override fun match(
        context: PermissionChecker.Context,
        request: PermissionRequest,
        state: PermissionState
    ): PermissionDecision? {
        // Any other request or state type falls through to null.
        if (request is FilePermissionRequest && state is SimplePermissionState) {
            if (!fileOperations.contains(request.operation)) {
                return null
            }
            if (!fileTypes.contains(request.type)) {
                return null
            }
            // Outside the project this permission can only approve, never deny. Within the IDE
            // common data path, the config dir is approved for read and list operations, and the
            // system and log dirs for any operation already matched above. Every other outside
            // file gets null.
            if (!request.isInProject()) {
                val file = request.matchFile
                if (FileUtil.isAncestor(PathManager.getCommonDataPath().toFile(), file, false)) {
                    // Because && binds tighter than ||, the read-and-list limit applies only to
                    // the config dir clause.
                    if (FileUtil.isAncestor(
                            PathManager.getConfigDir().toFile(),
                            file,
                            false
                        ) && FileOperations.READ_AND_LIST.contains(request.operation)
                        || FileUtil.isAncestor(PathManager.getSystemDir().toFile(), file, false)
                        || FileUtil.isAncestor(PathManager.getLogDir().toFile(), file, false)
                    ) {
                        return PermissionDecision.Approved(
                            hints = setOf(
                                this,
                                context.project
                            )
                        )
                    }
                }
                return null
            }
            val aiExclusionState = request.aiExclusionStatus
            // A .aiexclude match denies access even when the stored state is approved.
            if (aiExclusionState == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
                return PermissionDecision.Denied("Blocked by .aiexclude")
            }

            // Gitignored files get no decision unless the context allows them, so neither a stored
            // approval nor a stored denial applies to them.
            if (aiExclusionState == AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE &&
                !isGitIgnoredFileAccessAllowed(context)
            ) {
                return null
            }

            // Only an approved state is rewrapped with hints naming this permission and the
            // project; ask and denied decisions pass through unchanged.
            return if (state.decision == PermissionDecision.APPROVED) {
                PermissionDecision.Approved(hints = setOf(this, context.project))
            } else {
                state.decision
            }
        }
        return null
    }


    /**
     * Builds the request through FilePermissionRequest without consulting this permission's
     * operations, types or state.
     */
    fun request(
        context: PermissionChecker.Context,
        file: File,
        operation: FileOperation
    ): FilePermissionRequest {
        return FilePermissionRequest.request(context, file, operation)
    }
}
