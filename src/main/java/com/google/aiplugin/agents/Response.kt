package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.FileChange

/**
 * What a tool call gives back: the [message] for the model (or the [error] text), its [status],
 * an optional [blob] such as an image that was read, and the files it changed.
 */
class Response(
  val message: String?,
  val status: ToolExecutionStatus,
  val error: String? = null,
  val blob: Blob? = null,
  val changedFiles: List<FileChange> = emptyList(),
) {
  /** The text that goes back to the model. */
  val text: String
    get() = error ?: message ?: ""

  /** How a tool call ended; [isError] tells a failed call from one that did its job. */
  enum class ToolExecutionStatus(val isError: Boolean) {
    OK(false),
    ERROR_OCCURRED(true),
    ERR_FILE_NOT_FOUND(true),
    ERR_FILE_INACCESSIBLE(true),
    ERR_FILE_NOT_IN_PROJECT(true),
    ERR_FILE_BLOCKED_BY_AI_EXCLUDE(true),
    ERR_FILE_BLOCKED_BY_GIT_IGNORE(true),
    ERR_FILE_CRITIC_TIMED_OUT(true),
    ERR_FILE_IS_DIRECTORY(true),
    ERR_INVALID_LINE_RANGE(true),
    ERR_IO_EXCEPTION(true),
    ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE(true),
    ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT(true),
    ERR_USER_REJECTED_PROPOSAL(true),
    ERR_FILE_MODIFIED_BY_SOMEONE_ELSE(true),
    // A build that ran and failed is a result for the model, not a failure of the tool.
    BUILD_FINISHED_SUCCESSFULLY(false),
    BUILD_FINISHED_WITH_ERRORS(false),
    BUILD_TASK_NOT_FOUND(true),
    BUILD_FAILED(false),
    BUILD_INTERRUPTED(true),
    GRADLE_ERR_NO_MODULES(true),
    GRADLE_ERR_NOT_ANDROID(true),
    GRADLE_ERR_MODULE_NOT_FOUND(true),
    GRADLE_ERR_ARTIFACT_NOT_FOUND(true),
    GRADLE_ERR_VARIANT_NOT_FOUND(true),
    GRADLE_ERR_WRONG_ARTIFACT(true),
    GRADLE_ERR_MISSING_DATA(true),
    MALFORMATTED_TOOL_CALL(true),
    INVALID_ARGUMENTS(true),
    INVALID_URL(true),
  }

  companion object {
    fun error(message: String, status: ToolExecutionStatus): Response = Response(null, status, error = message)

    fun success(
      message: String?,
      blob: Blob? = null,
      status: ToolExecutionStatus = ToolExecutionStatus.OK,
      changedFiles: List<FileChange> = emptyList(),
    ): Response = Response(message, status, blob = blob, changedFiles = changedFiles)
  }
}

/** The answer to an edit of [absolutePath] that changed on disk or in the editor since the agent last read it. */
fun Response.Companion.fileModifiedBySomeoneElse(absolutePath: String): Response =
  error(
    "The file $absolutePath was modified by someone else since you last read it. Read it again before editing it.",
    Response.ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE,
  )
