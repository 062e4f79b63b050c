package com.android.tools.idea.studiobot

/** A piece of a model's or an agent's streamed answer. */
sealed interface Content {
  /** Text the model wrote. */
  data class TextContent(val text: String) : Content

  /**
   * The model asks for the function [name] to be called with [args] (argument name to a JSON-like
   * value: String, Number, Boolean, List, Map or null).
   */
  data class FunctionCall(
    val name: String,
    val args: Map<String, Any?>,
    val thoughtSignature: String? = null,
  ) : Content

  /** The result of a function call, as it goes back to the model. */
  data class FunctionCallResponse(val name: String, val response: String, val status: Status) : Content {
    /** How the call ended; each constant has a twin in the agents' tool execution status. */
    enum class Status {
      OK,
      ERROR_OCCURRED,
      ERR_FILE_NOT_FOUND,
      ERR_FILE_INACCESSIBLE,
      ERR_FILE_NOT_IN_PROJECT,
      ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
      ERR_FILE_BLOCKED_BY_GIT_IGNORE,
      ERR_FILE_CRITIC_TIMED_OUT,
      ERR_FILE_IS_DIRECTORY,
      ERR_INVALID_LINE_RANGE,
      ERR_IO_EXCEPTION,
      ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
      ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT,
      ERR_USER_REJECTED_PROPOSAL,
      ERR_FILE_MODIFIED_BY_SOMEONE_ELSE,
      BUILD_FINISHED_SUCCESSFULLY,
      BUILD_FINISHED_WITH_ERRORS,
      BUILD_TASK_NOT_FOUND,
      BUILD_FAILED,
      BUILD_INTERRUPTED,
      GRADLE_ERR_NO_MODULES,
      GRADLE_ERR_NOT_ANDROID,
      GRADLE_ERR_MODULE_NOT_FOUND,
      GRADLE_ERR_ARTIFACT_NOT_FOUND,
      GRADLE_ERR_VARIANT_NOT_FOUND,
      GRADLE_ERR_WRONG_ARTIFACT,
      GRADLE_ERR_MISSING_DATA,
      MALFORMATTED_TOOL_CALL,
      INVALID_ARGUMENTS,
      INVALID_URL,
    }
  }

  /** Events of a planning-mode session, shown in the chat beside the model's answer. */
  sealed interface PlanningModeContent : Content {
    /** The user approved the implementation plan. */
    data object PlanApproved : PlanningModeContent

    /** The user commented on the artifact at [path]; [promptString] is how the model reads it. */
    data class ArtifactComments(val sessionId: String, val path: String, val promptString: String) :
      PlanningModeContent

    /** A message the agent adds to the prompt for one turn only. */
    data class EphemeralMessage(val text: String) : PlanningModeContent
  }
}
