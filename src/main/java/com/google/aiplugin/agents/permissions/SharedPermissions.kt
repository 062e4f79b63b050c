/*
 * Holds one shared instance of each permission that agent tools declare, built from the
 * project-file, file, URL, execute and simple permission types. Each instance gets an operation
 * and file-type pair or an ID string, plus a display name, a hint and sometimes an icon or a
 * starting state. Permissions for files inside the project mirror those for files outside it:
 * reads, plain writes, executable writes, and deletes or renames. Sensitive files get a single
 * permission that covers every operation. Because these are vals on an object, every tool that
 * refers to the same field gets the same instance.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.permissions.FilePermission.FileOperations
import com.google.aiplugin.agents.permissions.FilePermission.FileTypes

/**
 * Defines standard permissions that can be shared between tools.
 */
object SharedPermissions {
  /**
   * This is the only project-file permission that passes PermissionState.STATE_APPROVED; the other
   * three leave the state to the default in create.
   */
  val READ_PROJECT_FILE_PERMISSION =
    ProjectFilePermission.create(
      FileOperations.READ_AND_LIST,
      FileTypes.NON_SENSITIVE,
      PermissionState.STATE_APPROVED,
      "Read files in the project",
      "Allows the agent to read files and list directories in the project",
    )

  /**
   * This differs from the executable variant below only in its file-type set, NORMAL_ONLY rather
   * than NORMAL_AND_EXECUTABLE; named arguments let it skip the state parameter.
   */
  val WRITE_PROJECT_FILE_PERMISSION =
    ProjectFilePermission.create(
      FileOperations.WRITE,
      FileTypes.NORMAL_ONLY,
      displayName = "Write source files in the project",
      hint = "Allows the agent to write source files in the project (and other plain files, but not executable files)",
    )

  val WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION =
    ProjectFilePermission.create(
      FileOperations.WRITE,
      FileTypes.NORMAL_AND_EXECUTABLE,
      displayName = "Write executable files in the project",
      hint = "Allows the agent to write normal and executable files in the project (such as build.gradle.kts, and other normal files, such as source files)",
    )

  val DELETE_PROJECT_FILE_PERMISSION =
    ProjectFilePermission.create(
      FileOperations.DELETE_AND_RENAME,
      FileTypes.NON_SENSITIVE,
      displayName = "Delete or rename files in the project",
      hint = "Allows the agent to delete or rename files in the project",
    )

  /**
   * Gitignored access is a SimplePermission keyed by an ID string rather than by operations and
   * file types, and its hint says it covers read, write, delete and rename; no state is passed.
   */
  val ACCESS_GIT_IGNORED_FILES_PERMISSION =
    SimplePermission(
      "project.gitignored",
      "Access gitignored files",
      "Allows the agent to access (read, write, delete or rename) .gitignored files",
      BasicToolIcon.GITIGNORE,
    )

  /**
   * All five permissions for files outside the project call FilePermission.create positionally,
   * with no state argument.
   */
  val READ_FILE_PERMISSION =
    FilePermission.create(
      FileOperations.READ_AND_LIST,
      FileTypes.NON_SENSITIVE,
      "Read files outside the project",
      "Allows the agent to read files (and list directories) outside the project directory",
    )

  val WRITE_FILE_PERMISSION =
    FilePermission.create(
      FileOperations.WRITE,
      FileTypes.NORMAL_ONLY,
      "Write source files outside the project",
      "Allows the agent to write source files (and other plain files, but not executable files) outside the project directory",
    )

  val WRITE_EXECUTABLE_FILE_PERMISSION =
    FilePermission.create(
      FileOperations.WRITE,
      FileTypes.NORMAL_AND_EXECUTABLE,
      "Write executable files outside the project",
      "Allows the agent to write normal and executable files outside the project directory",
    )

  val DELETE_FILE_PERMISSION =
    FilePermission.create(
      FileOperations.DELETE_AND_RENAME,
      FileTypes.NON_SENSITIVE,
      "Delete or rename files outside the project",
      "Allows the agent to delete or rename normal files outside the project directory",
    )

  /**
   * Pairing ALL with SENSITIVE_ONLY lets this one permission span every operation on sensitive
   * files, while the other file permissions use the NON_SENSITIVE or NORMAL sets.
   */
  val SENSITIVE_FILES_PERMISSION =
    FilePermission.create(
      FileOperations.ALL,
      FileTypes.SENSITIVE_ONLY,
      "Access sensitive files",
      "Allows the agent to access (read, write, delete or rename) sensitive files (such as .keystore, ~/.ssh/, etc.)",
    )

  /**
   * The list has ten entries: the four project-file permissions, gitignored access and the five
   * outside-project ones. The web, URL, execute, MCP, shell and device permissions are left out,
   * so a new file permission must be added here by hand.
   */
  val ALL_FILE_PERMISSIONS: List<Permission> =
    listOf(
      READ_PROJECT_FILE_PERMISSION,
      WRITE_PROJECT_FILE_PERMISSION,
      WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
      DELETE_PROJECT_FILE_PERMISSION,
      ACCESS_GIT_IGNORED_FILES_PERMISSION,
      READ_FILE_PERMISSION,
      WRITE_FILE_PERMISSION,
      WRITE_EXECUTABLE_FILE_PERMISSION,
      DELETE_FILE_PERMISSION,
      SENSITIVE_FILES_PERMISSION,
    )

  val WEB_SEARCH_PERMISSION =
    SimplePermission(
      "web.search",
      "Web Search",
      "Allow the agent to perform the web searches",
      BasicToolIcon.SEARCH,
    )

  /**
   * URL reading and command execution use their own UrlPermission and ExecutePermission types,
   * with neither an icon nor a state argument.
   */
  val READ_URL_PERMISSION =
    UrlPermission(
      "read.url",
      "Read URL",
      "Allow the agent to read content from a URL",
    )

  val EXECUTE_PERMISSION =
    ExecutePermission(
      "execute",
      "Execute Command",
      "Allow the agent to execute a command",
    )

  /**
   * MCP use, safe shell commands and device access each pass STATE_APPROVED after their icon,
   * unlike web search.
   */
  val USE_MCP_PERMISSION =
    SimplePermission(
      "mcp.use",
      "Use MCP",
      "Allow the agent to access an MCP server",
      BasicToolIcon.MCP,
      PermissionState.STATE_APPROVED,
    )

  val RUN_SAFE_COMMANDS =
    SimplePermission(
      "shell.safe",
      "Automatically run safe shell commands",
      "Allow running shell commands that are safe or logically use existing permissions (such as file read permissions)",
      BasicToolIcon.EXECUTE,
      PermissionState.STATE_APPROVED,
    )

  val DEVICE_ACCESS =
    SimplePermission(
      "device",
      "Modify connected devices",
      "Allows modifying state on connected devices, such as deploying apps, writing files, etc",
      BasicToolIcon.TERMINAL,
      PermissionState.STATE_APPROVED,
    )
}
