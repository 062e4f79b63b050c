package com.google.aiplugin.agents.permissions

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.permissions.SimplePermissionState.Companion.isDenied
import com.intellij.openapi.util.io.FileUtil
import java.io.File
import java.nio.file.Files

/**
 * Permission to do [fileOperations] on [fileTypes] of files outside the project, decided by folder
 * rules ([FilePermissionState]) or a plain decision. Sensitive files have no project permission, so
 * a permission covering them decides files in the project too.
 */
class FilePermission(
  val fileOperations: FileOperations,
  val fileTypes: FileTypes,
  id: String,
  displayName: String,
  hint: String,
  icon: ToolIcon = fileOperations.icon(),
) : Permission(id, displayName, hint, icon) {
  override val defaultState: PermissionState = FilePermissionState()

  override fun match(
    context: PermissionChecker.Context,
    request: PermissionRequest,
    state: PermissionState,
  ): PermissionDecision? {
    if (request !is FilePermissionRequest) return null
    if (!fileOperations.contains(request.operation) || !fileTypes.contains(request.type)) return null
    if (request.isInProject()) {
      // Project files are the project permissions' business, except for sensitive ones.
      if (!fileTypes.contains(FileType.SENSITIVE)) return null
      if (request.aiExclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
        return PermissionDecision.Denied("Blocked by .aiexclude")
      }
    }
    return when (state) {
      is SimplePermissionState -> state.decision
      is FilePermissionState -> state.getDecision(request.matchFile)
      else -> null
    }
  }

  enum class FileOperation(val verb: String, val gerund: String) {
    READ("read", "reading"),
    LIST("list", "listing"),
    WRITE("write", "writing"),
    DELETE("delete", "deleting"),
    RENAME("rename", "renaming"),
  }

  /** A set of operations that one permission covers. */
  data class FileOperations(val operations: Set<FileOperation>) {
    constructor(vararg operations: FileOperation) : this(operations.toSet())

    fun contains(operation: FileOperation): Boolean = operation in operations

    /** A stable name, used in permission ids. */
    fun key(): String = operations.sorted().joinToString("-") { it.name.lowercase() }

    fun icon(): ToolIcon =
      if (operations.all { it == FileOperation.READ || it == FileOperation.LIST }) BasicToolIcon.READ else BasicToolIcon.EDIT

    companion object {
      val READ_AND_LIST = FileOperations(FileOperation.READ, FileOperation.LIST)
      val WRITE = FileOperations(FileOperation.WRITE)
      val DELETE_AND_RENAME = FileOperations(FileOperation.DELETE, FileOperation.RENAME)
      val ALL = FileOperations(FileOperation.entries.toSet())
    }
  }

  /** How much harm a change to a file can do, from least to most. */
  enum class FileType(val displayName: String) {
    NORMAL("normal files"),
    /** Files that run: scripts, build files, files marked executable. */
    EXECUTABLE("executable files"),
    /** Keys, credentials and the like. */
    SENSITIVE("sensitive files");

    companion object {
      private val SENSITIVE_DIRS = listOf(".ssh", ".gnupg", ".aws", ".kube", ".docker")
      private val SENSITIVE_NAMES = setOf(
        ".env", ".netrc", ".npmrc", ".pypirc", ".git-credentials", "credentials", "id_rsa", "id_dsa",
        "id_ecdsa", "id_ed25519", "google-services.json",
      )
      private val SENSITIVE_EXTENSIONS = setOf("keystore", "jks", "p12", "pfx", "pem", "key", "der", "crt", "gpg", "asc")
      private val EXECUTABLE_NAMES = setOf("gradlew", "makefile", "dockerfile", "pom.xml", "package.json", "cmakelists.txt", "build.xml")
      private val EXECUTABLE_EXTENSIONS = setOf(
        "sh", "bash", "zsh", "bat", "cmd", "ps1", "exe", "com", "gradle", "jar", "so", "dylib", "dll",
      )

      /**
       * Classifies the file from its name and place; a file already marked executable on disk is
       * executable too. Only writing an executable file can make it run something new, so for other
       * operations such a file counts as normal.
       */
      fun getFileType(file: File, operation: FileOperation): FileType {
        val name = file.name.lowercase()
        val extension = name.substringAfterLast('.', "")
        val home = System.getProperty("user.home")
        if (name in SENSITIVE_NAMES || name.startsWith(".env.") || extension in SENSITIVE_EXTENSIONS ||
          SENSITIVE_DIRS.any { FileUtil.isAncestor(File(home, it), file, false) }
        ) {
          return SENSITIVE
        }
        if (operation != FileOperation.WRITE) return NORMAL
        val isExecutable = name in EXECUTABLE_NAMES || extension in EXECUTABLE_EXTENSIONS || name.endsWith(".gradle.kts") ||
          (file.isFile && Files.isExecutable(file.toPath()))
        return if (isExecutable) EXECUTABLE else NORMAL
      }
    }
  }

  /** A set of file types that one permission covers. */
  data class FileTypes(val types: Set<FileType>) {
    constructor(vararg types: FileType) : this(types.toSet())

    /** [type], and with [andLessSensitive] every type below it. */
    constructor(type: FileType, andLessSensitive: Boolean) :
      this(if (andLessSensitive) FileType.entries.filter { it <= type }.toSet() else setOf(type))

    fun contains(type: FileType): Boolean = type in types

    fun key(): String = types.sorted().joinToString("-") { it.name.lowercase() }

    /** E.g. "normal and executable files". */
    fun displayName(): String =
      if (types.size == FileType.entries.size) "all files"
      else types.sorted().joinToString(" and ") { it.displayName.removeSuffix(" files") } + " files"

    companion object {
      val NON_SENSITIVE = FileTypes(FileType.NORMAL, FileType.EXECUTABLE)
      val NORMAL_ONLY = FileTypes(FileType.NORMAL)
      val NORMAL_AND_EXECUTABLE = FileTypes(FileType.NORMAL, FileType.EXECUTABLE)
      val SENSITIVE_ONLY = FileTypes(FileType.SENSITIVE)
    }
  }

  companion object {
    /** A permission for files outside the project; the id is "file.<operations key>.<types key>". */
    fun create(
      operations: FileOperations,
      fileTypes: FileTypes,
      displayName: String = constructDisplayName(operations, fileTypes, false),
      hint: String = constructHint(operations, fileTypes, false),
    ): FilePermission =
      FilePermission(operations, fileTypes, "file.${operations.key()}.${fileTypes.key()}", displayName, hint)
  }
}

private fun FilePermission.FileOperations.verbs() = operations.sorted().joinToString(" and ") { it.verb }

private fun where(inProject: Boolean) = if (inProject) "in the project" else "outside the project"

/** E.g. "Write normal files in the project". */
fun constructDisplayName(
  operations: FilePermission.FileOperations,
  fileTypes: FilePermission.FileTypes,
  inProject: Boolean,
): String = "${operations.verbs().replaceFirstChar { it.uppercase() }} ${fileTypes.displayName()} ${where(inProject)}"

/** E.g. "Allows the agent to write normal files in the project". */
fun constructHint(
  operations: FilePermission.FileOperations,
  fileTypes: FilePermission.FileTypes,
  inProject: Boolean,
): String = "Allows the agent to ${operations.verbs()} ${fileTypes.displayName()} ${where(inProject)}"

/** Whether the user lets the agent at git-ignored project files. */
fun isGitIgnoredFileAccessAllowed(context: PermissionChecker.Context): Boolean =
  context.checker.getDecision(context, SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION.request()) is
    PermissionDecision.Approved

/**
 * Whether a file with this status is kept from the agent: always when .aiexclude names it; a
 * git-ignored file unless the user allowed those; a file outside the project when the user denied
 * reading files outside the project.
 */
fun AiExcludeService.ExclusionStatus.isBlocked(permissions: PermissionChecker): Boolean = when (this) {
  AiExcludeService.ExclusionStatus.ALLOWED -> false
  AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE -> true
  AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
    !isGitIgnoredFileAccessAllowed(PermissionChecker.Context(permissions.project, permissions))
  AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS ->
    permissions.getPermissionState(SharedPermissions.READ_FILE_PERMISSION).let {
      it.isDenied() || it is FilePermissionState && it.isExcluded(File("*"))
    }
}
