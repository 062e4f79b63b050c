package com.android.studiobot.datamodel.tools

/**
 * During the tool call processing, state carries the information about the tool impact on semantic context, such as
 * whether the tool execution produced an error.
 */
@Suppress("DEPRECATION")
enum class ToolExecutionStatus(val isError: Boolean) {
  OK(false),

  ERROR_OCCURRED(true),

  // Environment Android
  // ProjectManager or Project related states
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
  @Deprecated("Don't use this, just report status OK")
  ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT(true),
  ERR_USER_REJECTED_PROPOSAL(true),
  ERR_FILE_MODIFIED_BY_SOMEONE_ELSE(true),

  // Gradle/Build system
  // Build the project
  BUILD_FINISHED_SUCCESSFULLY(false),
  /**
   * isError is false here and for BUILD_FAILED, so a finished build that failed is not treated as
   * a tool error. Only BUILD_TASK_NOT_FOUND and BUILD_INTERRUPTED are.
   */
  BUILD_FINISHED_WITH_ERRORS(false),
  BUILD_TASK_NOT_FOUND(true),
  BUILD_FAILED(false),
  BUILD_INTERRUPTED(true),

  // Common gradle errors
  GRADLE_ERR_NO_MODULES(true),
  /** We expected AndroidModuleModel to be present in moduleData.getData() **/
  GRADLE_ERR_NOT_ANDROID(true),
  /** Target module not found */
  GRADLE_ERR_MODULE_NOT_FOUND(true),
  /** Artifact not found in moduleAndroidModel */
  GRADLE_ERR_ARTIFACT_NOT_FOUND(true),
  /** Build variant not found in moduleAndroidModel */
  GRADLE_ERR_VARIANT_NOT_FOUND(true),
  /** Needs to be compared to a special string */
  GRADLE_ERR_WRONG_ARTIFACT(true),
  /** ManifestDamain is missing */
  GRADLE_ERR_MISSING_DATA(true),

  // Agent related
  MALFORMATTED_TOOL_CALL(true),
  INVALID_ARGUMENTS(true),
  INVALID_URL(true),

  // Sub-agent related
  SUB_AGENT_RESULT(false),
  /**
   * SUB_AGENT_RESULT is not an error. A sub-agent that ends without a response is.
   */
  SUB_AGENT_ENDED_WITHOUT_RESPONSE(true),

  // Task cancellations
  TOOL_EXECUTION_INTERRUPTED(true),
}
