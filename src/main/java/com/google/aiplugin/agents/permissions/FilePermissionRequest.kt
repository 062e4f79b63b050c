/*
 * Builds the permission prompt for one agent file operation on a path, URL, File or VirtualFile. A
 * FilePermissionRequest resolves its target when it is built, derives matchFile (the on-disk file,
 * with jar entries mapped to their archive) and from that the file type unless one is passed in.
 * getApprovalOptions picks one of three prompts (git-ignored, in-project or outside-project), and
 * each option's lambda updates state through context.checker before it returns a
 * PermissionDecision. createRequestRationale reads the checker's settings to explain which earlier
 * grants or denials fall short of this request. The companion's getDisplayPath shows paths
 * relative to the project base, the guessed project dir or the user home.
 */
package com.google.aiplugin.agents.permissions

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation
import com.google.aiplugin.agents.permissions.FilePermission.FileType
import com.google.aiplugin.agents.permissions.FilePermission.FileType.EXECUTABLE
import com.google.aiplugin.agents.permissions.FilePermission.FileType.NORMAL
import com.google.aiplugin.agents.permissions.FilePermission.FileType.SENSITIVE
import com.google.aiplugin.agents.permissions.FilePermissionState.Companion.updateExcludedFiles
import com.google.aiplugin.agents.permissions.FilePermissionState.Companion.updateIncludedFiles
import com.google.aiplugin.agents.permissions.SimplePermissionState.Companion.isApproved
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/**
 * One pending file operation. Both file and virtualFile default from pathOrUrl, so callers that
 * already hold them pass them in to skip resolving again; type may be null and is then derived
 * from matchFile.
 */
class FilePermissionRequest(
  val context: PermissionChecker.Context,
  val pathOrUrl: String,
  val file: File = File(pathOrUrl),
  val operation: FileOperation,
  type: FilePermission.FileType? = null,
  val virtualFile: VirtualFile? = findVirtualFile(pathOrUrl)
) : PermissionRequest() {
  constructor(context: PermissionChecker.Context, file: File, operation: FileOperation, type: FilePermission.FileType) : this(context, file.path, file, operation, type)
  /**
   * Takes the path and File from the VirtualFile's NIO path and keeps the VirtualFile itself, so
   * no lookup by path happens.
   */
  constructor(context: PermissionChecker.Context, file: VirtualFile, operation: FileOperation, type: FilePermission.FileType) : this(context, file.toNioPath().toString(), file.toNioPath().toFile(), operation, type, file)

  /**
   * Unlike the primary constructor, this one requires an explicit type and always resolves
   * virtualFile from pathOrUrl.
   */
  constructor(context: PermissionChecker.Context, pathOrUrl: String, operation: FileOperation, type: FilePermission.FileType) :
    this(context, pathOrUrl, File(pathOrUrl), operation, type)

  /**
   * The file used for type detection and folder matching. It is computed once, on first use, and
   * the declaration of type below forces it during construction. A VirtualFile is used first: a
   * jar entry maps to its archive file, and a local file maps to itself. Otherwise the path text
   * is parsed.
   */
  val matchFile: File by lazy {
    if (virtualFile != null) {
      // A jar entry with no backing archive falls through to the text parsing below.
      if (virtualFile.fileSystem is JarFileSystem) {
        JarFileSystem.getInstance().getVirtualFileForJar(virtualFile)?.let {
          return@lazy VfsUtilCore.virtualToIoFile(it)
        }
      }
      else if (virtualFile.isInLocalFileSystem) {
        return@lazy VfsUtilCore.virtualToIoFile(virtualFile)
      }
    }
    // Example: "jar:file:/home/u/lib.jar!/a/B.class" gives the prefix "/home/u/lib.jar",
    // firstNonSlash is 1, and with no drive letter or double slash the result is
    // File("/home/u/lib.jar").
    if ("!/" in pathOrUrl) {
      // this is either a '!/' path, a file: path, or a jar: path, turn it into something more like a regular path
      val jarPrefix = pathOrUrl.substringBefore("!/").removePrefix("jar:").removePrefix("file:")
      val firstNonSlash = jarPrefix.indexOfFirst { it != '/' }
      if (firstNonSlash != -1) {
        when {
          // Leading slashes before a drive are dropped: "///C:/x.jar" has firstNonSlash 3 and
          // becomes "C:/x.jar", if ShellUtils.isWindowsDriveLetter accepts it.
          ShellUtils.isWindowsDriveLetter(jarPrefix.substring(firstNonSlash)) -> return@lazy File(jarPrefix.substring(firstNonSlash))
          // Two or more leading slashes collapse to one: "//srv/x.jar" has firstNonSlash 2 and
          // becomes "/srv/x.jar".
          jarPrefix.startsWith("//") -> return@lazy File(jarPrefix.substring(firstNonSlash - 1))
          else -> return@lazy File(jarPrefix)
        }
      }
      else {
        // The prefix is empty or all slashes, so it is used unchanged.
        return@lazy File(jarPrefix)
      }
    }
    else {
      // A plain path with no "!/" keeps the constructor's file.
      return@lazy file
    }
  }

  /**
   * The type is derived from matchFile, not file, so a class inside a jar is classified by its
   * archive.
   */
  val type: FilePermission.FileType = type ?: FilePermission.FileType.getFileType(matchFile, operation)

  /**
   * A resolved VirtualFile is checked first; the raw File is the fallback for paths with no
   * VirtualFile.
   */
  fun isInProject(): Boolean {
    return if (virtualFile != null) {
      ProjectFilePermission.isInProject(virtualFile, context.project)
    }
    else {
      ProjectFilePermission.isInProject(file, context.project)
    }
  }

  /**
   * Recomputed on each read, inside a read action. It is null without a VirtualFile, so unresolved
   * paths never take the git-ignored branches.
   */
  val aiExclusionStatus: AiExcludeService.ExclusionStatus?
    get() = if (virtualFile != null)
      runReadAction { AiExcludeService.getInstance(context.project).getExclusionStatus(virtualFile) }
    else
      null

  override fun displayName(): String {
    return buildString {
      append("The agent wants permission to ${operation.verb} ${this@FilePermissionRequest.displayPath()}")
    }
  }

  /**
   * Shows file, not matchFile, so a jar URL keeps its full text form.
   */
  fun displayPath(): String = getDisplayPath(context, file)

  /**
   * Returns the same shared list whatever the context argument.
   */
  override fun associatedPermissions(context: PermissionChecker.Context): List<Permission> = SharedPermissions.ALL_FILE_PERMISSIONS

  /**
   * Builds the prompt text and its buttons. Each option's lambda runs only when the user picks it
   * and returns the decision for this request; options that persist anything do so through
   * context.checker.updateState on filePermission or on the git-ignored permission.
   */
  override fun getApprovalOptions(context: PermissionChecker.Context): ApprovalOptions {
    val isInProject = isInProject()
    val fileTypes = suggestFileTypes()
    val isExcludedByGitignore = aiExclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE
    val isGitIgnoredFileAccessAllowed = isGitIgnoredFileAccessAllowed(context)
    val icon = if (operation == FileOperation.WRITE) BasicToolIcon.EDIT else BasicToolIcon.READ
    val onUrlClicked : (String) -> Unit = { path ->
      navigateToPath(context.project, path)
    }
    // This permission, chosen from the widened file types, is the one the "Always", "Never" and
    // folder options update.
    val filePermission = suggestFilePermission(fileTypes, isInProject)

    // Sensitive files are asked about for both reading and writing, whatever the operation.
    val fileAccessAction = if (type == SENSITIVE) {
      "read and write"
    }
    else if (operation == FileOperation.WRITE) {
      "make changes to"
    }
    else {
      operation.verb
    }
    // A NORMAL type reads as plain "files"; other types use their display name.
    val fileTypesAction = if (type == FileType.NORMAL) "files" else type.displayName

    // Git-ignored files take priority over project scope. Here the only lasting grant is the
    // project-wide git-ignored access permission, not a file permission.
    if (isExcludedByGitignore && !isGitIgnoredFileAccessAllowed) {
      return ApprovalOptions(context.project, this, filePermission, context.checker, icon,
        buildString {
        append("The agent needs your permission to $fileAccessAction [${displayPath()}](${VfsUtilCore.fileToUrl(file)}).")
          appendRationale(context)
      }, onUrlClicked,
  listOf(
        ApprovalOption(
          "Allow", "Allow ${operation.gerund} ${file.name} once, but ask again next time", default = true
        ) { PermissionDecision.APPROVED },
  ApprovalOption(
    "Cancel and do not allow", "Don't allow this time, but ask again next time"
  ) { PermissionDecision.DENIED },
        ApprovalOption(
          "Allow, and allow accessing all git-ignored files",
          "Allow this operation and also allow agents to access gitignored files in this project"
        ) {
          // Only the git-ignored access is approved here; the file permission state stays
          // unchanged, so later requests still go through their normal checks.
          context.checker.updateState(SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION) {
            PermissionState.STATE_APPROVED
          }
          PermissionDecision.APPROVED
        }
      )
      )
    }

    // These two one-shot options are shared by the in-project and outside-project prompts and
    // persist nothing.
    val allow = ApprovalOption(
      "Allow", "Allow ${operation.gerund} ${file.name} once, but ask again next time", default = true
    ) { PermissionDecision.APPROVED }
    val deny = ApprovalOption(
      "Cancel and do not allow", "Don't allow this time, but ask again next time"
    ) { PermissionDecision.DENIED }
    if (isInProject) {
      return ApprovalOptions(
        context.project, this, filePermission, context.checker, icon,
        buildString {
          append("The agent needs your permission to $fileAccessAction [${displayPath()}](${VfsUtilCore.fileToUrl(file)}).")
          appendRationale(context)
          appendLine()
          append("Allow agents and tools to ${operation.verb} $fileTypesAction in this project?")
        }, onUrlClicked,
        listOf(
          allow,
          deny,
          ApprovalOption("Always allow", "Always allow ${operation.gerund} ${fileTypes.displayName()} in this project") {
            // Approves the whole matched permission for the project, covering every file type in
            // fileTypes and not just this file.
            context.checker.updateState(filePermission) { PermissionState.STATE_APPROVED }
            PermissionDecision.APPROVED
          },
          ApprovalOption("Never allow", "Never allow ${operation.gerund} ${fileTypes.displayName()} in this project, so don't ask again") {
            context.checker.updateState(filePermission) { PermissionState.STATE_DENIED }
            PermissionDecision.DENIED
          },
        )
      )
    }
    else {
      // A path with no parent, such as a bare name, falls back to the first filesystem root.
      val directory = file.parentFile ?: File.listRoots()[0]
      // Reads widen to "files" in the option title; other operations name the suggested types.
      val allowOperationInDirDescription = "Allow ${operation.gerund} ${if (operation == FileOperation.READ) "files" else fileTypes.displayName()} in the parent folder"
      return ApprovalOptions(
        context.project, this, filePermission, context.checker, icon,
        buildString {
          append("The agent needs your permission to $fileAccessAction [${displayPath()}](${VfsUtilCore.fileToUrl(file)}) outside of this project.")
          appendRationale(context)
          appendLine()
          append("Allow agents and tools to ${operation.verb} $fileTypesAction outside this project?")
        }, onUrlClicked,
      listOf(
        allow,
        deny,
        ApprovalOption(
          allowOperationInDirDescription, "Allow ${operation.gerund} in ${getDisplayPath(context, directory)}"
        ) {
          // Adds the parent folder to the included list of filePermission's state instead of
          // approving it everywhere.
          context.checker.updateState(filePermission) {
            it.updateIncludedFiles(listOf(directory))
          }
          PermissionDecision.APPROVED
        },
        ApprovalOption(
          "Pick folders", "Choose one or more folders where the agent is allowed to ${operation.verb} files"
        ) {
          // Offers files and folders, starting in the request's parent folder when that folder
          // exists on the local filesystem.
          val descriptor = FileChooserDescriptorFactory.multiFilesOrDirs()
            .withTitle("Pick parent folder where ${operation.gerund} is allowed")

          file.parentFile?.let { parentFile ->
            StandardFileSystems.local().findFileByPath(parentFile.path)?.let {
              descriptor.withRoots(it)
            }
          }

          // This opens a modal chooser inside the lambda, so the decision waits on the user's
          // pick.
          FileChooser.chooseFiles(descriptor, null, null).let { files ->
            if (files.isNotEmpty()) {
              // Chosen VirtualFiles become Files so they can be stored in the included list.
              val paths = files.map { VfsUtilCore.virtualToIoFile(it) }

              context.checker.updateState(filePermission) {
                it.updateIncludedFiles(paths)
              }
              // Re-evaluates this request against the updated state, because the chosen folders
              // might not contain the file.
              context.checker.getDecision(context, this)
            }
            else {
              // A cancelled or empty pick stores nothing and leaves the request undecided.
              PermissionDecision.ASK
            }
          }
        },
        ApprovalOption(
          "Allow ${operation.gerund} all files",
          "Allow ${operation.gerund} any file on this computer"
        ) {
          context.checker.updateState(filePermission) {
            // Stores File("*") as an included entry; the option text offers this as any file on
            // this computer.
            it.updateIncludedFiles(listOf(File("*")))
          }
          PermissionDecision.APPROVED
        },
        ApprovalOption(
          "Never allow", "Never allow ${operation.gerund} any files outside the project, and don't ask again",
        ) {
          context.checker.updateState(filePermission) {
            // The same File("*") entry goes on the excluded list instead.
            it.updateExcludedFiles(listOf(File("*")))
          }
          PermissionDecision.DENIED
        }
      )
      )
    }
  }

  /**
   * Chooses the file types that a lasting grant should cover, starting from the request's own
   * type.
   */
  private fun suggestFileTypes(): FilePermission.FileTypes {

    // suggested FileTypes stick to what we're defendable doing; sensitive files we only allow inferred sensitive operations on
    // ...otherwise, for read/list/delete/rename operations, we assume the file type does not matter so permission can be more generous
    // ...but for write operations we will assume the given file type should be the base of permission granted, with broader file types suggested
    val suggestedFileTypes = FilePermission.FileTypes(type, true)

    // Sensitive files keep their narrow type. Read, list, delete and rename widen to every
    // non-sensitive type. Writes keep the request's type.
    if (suggestedFileTypes.contains(SENSITIVE))
      // Example: a sensitive read still returns the sensitive-only set, so it never widens to
      // NON_SENSITIVE.
      return suggestedFileTypes
    else if (operation == FileOperation.READ || operation == FileOperation.LIST || operation == FileOperation.DELETE || operation == FileOperation.RENAME)
      return FilePermission.FileTypes.NON_SENSITIVE
    else
      return suggestedFileTypes
  }

  /**
   * Maps the operation to its operation group and looks for a shared permission with the same
   * operations and file types. A fresh permission is created only when none matches.
   */
  private fun suggestFilePermission(fileTypes: FilePermission.FileTypes, isInProject: Boolean): Permission {

    // Sensitive types always map to the single shared sensitive permission, whatever the
    // operation.
    if (fileTypes.contains(FilePermission.FileType.SENSITIVE))
      return SharedPermissions.SENSITIVE_FILES_PERMISSION

    // READ and LIST share one permission, and so do DELETE and RENAME; WRITE stands alone.
    val fileOperations = if (operation == FileOperation.READ || operation == FileOperation.LIST)
      FilePermission.FileOperations.READ_AND_LIST
    else if (operation == FileOperation.DELETE || operation == FileOperation.RENAME)
      FilePermission.FileOperations.DELETE_AND_RENAME
    else
      FilePermission.FileOperations(operation)

    // use a matching pre-created permission if there is one, otherwise create one in the Ask state
    SharedPermissions.ALL_FILE_PERMISSIONS.forEach {
      when {
        // Inside the project only ProjectFilePermission entries match; outside it, FilePermission
        // entries are matched instead.
        isInProject -> if (it is ProjectFilePermission && it.fileOperations == fileOperations && it.fileTypes == fileTypes) return it
        else -> if (it is FilePermission && it.fileOperations == fileOperations && it.fileTypes == fileTypes) return it
      }
    }

    // A project permission is created in the ASK state; the outside-project one uses
    // FilePermission.create's own default state.
    return if (isInProject) ProjectFilePermission.create(fileOperations, fileTypes, PermissionState.STATE_ASK) else FilePermission.create(fileOperations, fileTypes)
  }

  /**
   * Produces the explanation text shown in the prompt. The three checks run in order, and the
   * first non-null message wins; null means there is no rationale.
   */
  override fun createRequestRationale(context: PermissionChecker.Context): String? {
    // describe to the user how file permissions are being asked for. gather all file request permissions that are in effect, and show the nearest, with some caveats:
    // (1) describe if it is correctly escalating the file type (e.g. from executable to sensitive) in a loosely compatible context (e.g. still in the project)
    // (2) describe if it is correctly escalating just the context (e.g. from in-project to out-of-project) in the same file type family
    val settings = context.checker.settings
    val isInProject = isInProject()
    val isExcludedByGitignore = aiExclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE

    // The same condition as the git-ignored prompt in getApprovalOptions, so the text and the
    // options agree.
    if (isExcludedByGitignore && !isGitIgnoredFileAccessAllowed(context)) {
      return "This file is .gitignored, which normally means it's not available to the agent, but you can (1) allow this operation this one time, or (2) allow accessing all .gitignore'd files (along with the normal permission constraints on these files, such as permission to write, and so on.)"
    }

    // need to approve a permission for operation:permission.operations, fileType:permission.fileTypes, scope=[project,File]
    return createRationaleForEscalationOutsideProject(settings, isInProject) ?: createRationaleForEscalationOfFileType(settings) ?: createRationaleForDeniedPermissions(settings, isInProject)
  }

  /**
   * Applies only outside the project. It reports a matching in-project grant that does not reach
   * this file.
   */
  private fun createRationaleForEscalationOutsideProject(settings: PermissionSettings, isInProject: Boolean): String? {
    if (!isInProject) {

      // For a sensitive write the list is empty, so only the later sensitive check can give a
      // message.
      val projectFilePermissions = when (operation) {
        FileOperation.READ, FileOperation.LIST -> listOf(SharedPermissions.READ_PROJECT_FILE_PERMISSION)
        FileOperation.WRITE ->
          when (type) {
            NORMAL -> listOf(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
            EXECUTABLE -> listOf(SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION, SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
            SENSITIVE -> listOf()
          }
        FileOperation.DELETE, FileOperation.RENAME -> listOf(SharedPermissions.DELETE_PROJECT_FILE_PERMISSION)
      }

      // Reads and lists skip this check, so an approved project read never produces the
      // outside-project message.
      if (operation != FileOperation.READ && operation != FileOperation.LIST) {
        projectFilePermissions.firstOrNull { settings.getPermissionState(it).isApproved() }?.let {
          // The wording also names the type when the approved permission does not cover it, for
          // example an executable write where only plain project writes are approved.
          if (it.fileTypes.contains(type)) {
            return "You have already allowed ${operation.gerund} in the project, but not **outside** the project"
          }
          else {
            return "You have already allowed ${operation.gerund} in the project, but not **outside** the project and for ${type.displayName}"
          }
        }
      }

      if (operation == FileOperation.WRITE && type == SENSITIVE) {
        val possiblePermissions = listOf(SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION, SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
        // Either an approved project executable-write or an approved project write gives the same
        // message.
        possiblePermissions.firstOrNull { settings.getPermissionState(it).isApproved() }?.let {
          return "You have already allowed ${operation.gerund} files in the project, but this file is **outside** the project and is **sensitive**"
        }
      }
    }
    return null
  }

  /**
   * Looks for grants of this operation that are limited by folder or by file type and miss this
   * file.
   */
  private fun createRationaleForEscalationOfFileType(settings: PermissionSettings): String? {
    val filePermissions = when (operation) {
      FileOperation.READ, FileOperation.LIST -> listOf(SharedPermissions.READ_FILE_PERMISSION)
      FileOperation.WRITE ->
        when (type) {
          NORMAL -> listOf(SharedPermissions.WRITE_FILE_PERMISSION)
          EXECUTABLE -> listOf(SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION, SharedPermissions.WRITE_FILE_PERMISSION)
          SENSITIVE -> listOf(SharedPermissions.SENSITIVE_FILES_PERMISSION)
        }
      FileOperation.DELETE, FileOperation.RENAME -> listOf(SharedPermissions.DELETE_FILE_PERMISSION)
    }

    filePermissions.forEach { permission ->
      val state = settings.getPermissionState(permission)
      // Only folder-scoped states with a non-empty included list count, and only when matchFile
      // falls outside them.
      if (state is FilePermissionState && state.included.isNotEmpty() && !state.isIncluded(matchFile)) {
        if (permission.fileTypes.contains(type)) {
          return "You have already allowed ${operation.gerund} for ${type.displayName}, but not in this folder"
        }
        else {
          return "You have already allowed ${operation.gerund}, but not in this folder and for ${type.displayName}"
        }
      }
    }

    // Lists the narrower write types below the request's type, so a broader grant already held in
    // this folder can be named.
    val simplerFilePermissions = when (operation) {
      FileOperation.READ, FileOperation.LIST -> listOf()
      FileOperation.WRITE ->
        when (type) {
          NORMAL -> listOf()
          EXECUTABLE -> listOf(SharedPermissions.WRITE_FILE_PERMISSION)
          SENSITIVE -> listOf(SharedPermissions.WRITE_FILE_PERMISSION, SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION)
        }
      FileOperation.DELETE, FileOperation.RENAME -> listOf(SharedPermissions.DELETE_FILE_PERMISSION)
    }
    simplerFilePermissions.forEach { permission ->
      val state = settings.getPermissionState(permission)
      // Example: writing an EXECUTABLE in a folder where the plain write permission includes
      // matchFile reports the plain types as allowed but not executable.
      if (state is FilePermissionState && state.isIncluded(matchFile)) {
        return "You have already allowed ${operation.gerund} **${permission.fileTypes.displayName()}** in this folder, but not **${type.displayName}**"
      }
    }

    // now look specifically for project permissions for write executables/sensitive
    if (operation == FileOperation.WRITE && type == EXECUTABLE) {
      // This uses the project-wide approval even if the file lies outside the project, since this
      // method gets no scope.
      if (settings.getPermissionState(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION).isApproved()) {
        return "You have already allowed writing files in the project, but not **executable** files"
      }
    }
    if (operation == FileOperation.WRITE && type == SENSITIVE) {
      if (settings.getPermissionState(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION).isApproved()
          || settings.getPermissionState(SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION).isApproved()) {
        return "You have already allowed writing files in the project, but not **sensitive** files"
      }
    }

    return null
  }


  /**
   * Reports an earlier denial. Simple states count only when their decision is Denied; folder
   * states count when they exclude matchFile.
   */
  private fun createRationaleForDeniedPermissions(settings: PermissionSettings, isInProject: Boolean): String? {
    // The project lists include the sensitive permission and both write permissions for sensitive
    // writes, so a denial of any of them is reported.
    val filePermissions = if (isInProject) {
      when (operation) {
        FileOperation.READ, FileOperation.LIST -> listOf(SharedPermissions.READ_PROJECT_FILE_PERMISSION)
        FileOperation.WRITE ->
          when (type) {
            NORMAL -> listOf(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
            EXECUTABLE -> listOf(SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION, SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
            SENSITIVE -> listOf(SharedPermissions.SENSITIVE_FILES_PERMISSION, SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION, SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
          }
        FileOperation.DELETE, FileOperation.RENAME -> listOf(SharedPermissions.DELETE_PROJECT_FILE_PERMISSION)
      }
    }
    else {
      when (operation) {
        FileOperation.READ, FileOperation.LIST -> listOf(SharedPermissions.READ_FILE_PERMISSION)
        FileOperation.WRITE ->
          when (type) {
            NORMAL -> listOf(SharedPermissions.WRITE_FILE_PERMISSION)
            EXECUTABLE -> listOf(SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION, SharedPermissions.WRITE_FILE_PERMISSION)
            SENSITIVE -> listOf(SharedPermissions.SENSITIVE_FILES_PERMISSION, SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION, SharedPermissions.WRITE_FILE_PERMISSION)
          }
        FileOperation.DELETE, FileOperation.RENAME -> listOf(SharedPermissions.DELETE_FILE_PERMISSION)
      }
    }

    // A match returns straight from the enclosing function; otherwise every branch yields null and
    // the method falls through to null.
    filePermissions.firstNotNullOfOrNull {
      when (val state = settings.getPermissionState(it)) {
        is SimplePermissionState -> {
          if (state.decision is PermissionDecision.Denied) {
            // has denied file operation in the project, note the denial
            return "You have already denied ${operation.gerund} files in the project"
          }
          else {
            // decision was not a denial
            null
          }
        }
        is FilePermissionState -> {
          if (state.isExcluded(matchFile)) {
            return "You have already denied ${operation.gerund} files in this folder"
          }
          else {
            // this folder is not excluded
            null
          }
        }
        else -> null
      }
    }

    return null
  }

  companion object {

    // creates a request for the given path, with its File and VirtualFile resolved once up front
    fun request(context: PermissionChecker.Context, pathOrUrl: String, file: File = File(pathOrUrl), virtualFile: VirtualFile? = findVirtualFile(pathOrUrl), operation: FileOperation, fileType: FilePermission.FileType? = null) =
      FilePermissionRequest(context, pathOrUrl, file, operation, fileType, virtualFile)

    /**
     * Leaves the type null, so it is derived from matchFile, and resolves virtualFile from the
     * path.
     */
    fun request(context: PermissionChecker.Context, file: File, operation: FileOperation) =
      FilePermissionRequest(context, file.path, file, operation)

    /**
     * Uses the VirtualFile's path string, not its NIO path as the constructor taking a VirtualFile
     * does, and keeps the VirtualFile.
     */
    fun request(context: PermissionChecker.Context, file: VirtualFile, operation: FileOperation) =
      FilePermissionRequest(context, file.path, File(file.path), operation, null, file)

    fun getDisplayPath(context: PermissionChecker.Context, file: File) : String {
      return getDisplayPath(context.project, file)
    }

    /**
     * Tries three forms in order: text relative to project.basePath, the VFS-relative path under
     * the guessed project dir (only for files that exist), then the path relative to the user
     * home.
     */
    fun getDisplayPath(project: Project?, file: File): String {
      // Canonical form drops "." and ".." parts so the prefix test below compares real paths.
      val filePath = FileUtil.toCanonicalPath(file.absolutePath)
      if (project != null) {
        // Example: with basePath "/home/u/proj", "/home/u/proj/src/A.kt" has '/' at index 12 and
        // gives "src/A.kt", while "/home/u/proj2/x" has '2' there and is skipped. Since filePath
        // is longer than basePath, the index is in range.
        project.basePath?.let { basePath ->
          if (filePath.startsWith(basePath) && filePath != basePath && (basePath.last() in "/\\" || filePath[basePath.length] in "/\\")) {
            // we know that filePath is under the project basePath and is not equal to it--if it's equal to the whole thing, or does not have a path separator directly after basePath, then we can't use this as the relative path (as there's no relative path within the basePath dir)
            val startRelPath = when (filePath[basePath.length]) {
              '/', '\\' -> basePath.length + 1
              else -> basePath.length
            }
            return filePath.substring(startRelPath)
          }
        }

        // Only reached when the basePath text test fails or the project has no basePath.
        ProjectUtil.guessProjectDir(project)?.let { rootDir ->
          // let's ask if this file is relative to the project dir
          StandardFileSystems.local().findFileByPath(filePath)?.let { existingFile ->
            VfsUtilCore.getRelativePath(existingFile, rootDir)?.let { relPath ->
              // a blank relative path is not useful; fall back to the home-relative path
              if (relPath.isNotBlank()) return relPath
            }
          }
        }
      }
      // Used when there is no project, or no project-relative form applies.
      return FileUtil.getLocationRelativeToUserHome(filePath)
    }
  }
}
