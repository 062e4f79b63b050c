/*
 * Decides whether a tool call may run, builds a tool's prompt description, and maps execution
 * statuses between two enums. Permission flows from getAndWaitForPermission, which uses
 * getPermissionApproval when the permission-model flag is on and otherwise the user approval
 * provider. It then suspends on that provider only when no final Decision is known. describe
 * assembles text from the Tool members below: the class's ToolDescription and ToolResult
 * annotations, plus argument descriptions taken from the Args primary constructor through
 * toolArguments and getToolArgument. The two status conversions are exact inverses, matching each
 * constant to the one of the same name.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studiobot.agentsdk.tools.ToolArgument
import com.android.studiobot.agentsdk.tools.ToolDescription
import com.android.studiobot.agentsdk.tools.ToolResult
import com.android.studiobot.agentsdk.tools.toPromptFunctionParamType
import com.android.tools.idea.studiobot.Content
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.argKlass
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor
import org.jetbrains.annotations.Nls

/** Gets the permission approval status for the given permission request. */
fun ToolContext.getPermissionApproval(request: PermissionRequest?): ApprovalStatus {
  // With no request there is nothing to check, so neither the permission checker nor the user is
  // consulted.
  if (request == null) {
    return ApprovalStatus.AutoApproved
  }

  val context = PermissionChecker.Context(project, permissions)
  // runReadAction holds the platform read lock while the checker decides, so this can be called
  // from any thread.
  val decision = runReadAction { permissions.getDecision(context, request) }
  // Both Denied and LockedByAdministrator become Rejected, so callers of this function cannot tell
  // them apart. LockedByAdministrator is matched by equality as an object, the other cases by
  // type.
  return when (decision) {
    is PermissionDecision.Approved -> ApprovalStatus.ManuallyApproved
    is PermissionDecision.Denied -> ApprovalStatus.Rejected
    PermissionDecision.LockedByAdministrator -> ApprovalStatus.Rejected
    is PermissionDecision.Ask -> {
      // A second read action collects just the approvals still missing, and AskForPermission
      // carries them to the caller.
      val missingPermissions = runReadAction { permissions.getMissingApprovals(context, request) }
      ApprovalStatus.AskForPermission(missingPermissions)
    }
  }
}

/** Requests user permission for the given request and waits for a decision. */
suspend fun ToolContext.getAndWaitForPermission(
  request: PermissionRequest,
  alreadyEnforced: Boolean = false,
  updateState: (ApprovalStatus) -> Unit,
): ApprovalStatus.Decision {
  // The first status comes from one of three sources. With the flag on, the permission checker
  // decides and alreadyEnforced is ignored. With the flag off, alreadyEnforced means
  // auto-approval. Otherwise the provider's current status is used, and AutoApproved when there is
  // no provider.
  var initialApprovalStatus: ApprovalStatus =
    if (StudioBotFlags.getInstance().isPermissionModelEnabled()) {
      getPermissionApproval(request)
    } else if (alreadyEnforced) {
      ApprovalStatus.AutoApproved
    } else {
      userApprovalProvider?.approvalStatus ?: ApprovalStatus.AutoApproved
    }

  // A non-final status such as AskForPermission can still be replaced by the provider's status
  // when that status is already a Decision. For example, the checker says Ask, but the provider
  // reports AutoApproved, so the call proceeds without waiting.
  if (initialApprovalStatus !is ApprovalStatus.Decision) {
    // check if user approval provider can auto-approve it.
    val providerStatus = userApprovalProvider?.approvalStatus
    if (providerStatus is ApprovalStatus.Decision) {
      initialApprovalStatus = providerStatus
    }
  }

  // The callback always sees the first status, even a non-final one. For a Decision it receives
  // that same value again and the function returns without suspending.
  updateState(initialApprovalStatus)
  (initialApprovalStatus as? ApprovalStatus.Decision)?.let {
    updateState(it)
    return it
  }

  // Only a non-final status reaches this point. It suspends until the provider yields a decision,
  // or is AutoApproved when there is no provider.
  val approvalDecision =
    userApprovalProvider?.waitForApprovalDecision() ?: ApprovalStatus.AutoApproved
  updateState(approvalDecision)
  return approvalDecision
}

/** Builds a textual description of the tool, optionally including its arguments, return value and examples. */
fun Tool<*>.describe(
  brief: Boolean = false,
  includeName: Boolean = false,
  includeDescription: Boolean = !brief,
  includeInstructions: Boolean = !brief,
  includeArguments: Boolean = !brief,
  includeReturnValue: Boolean = !brief,
  includeExamples: Boolean = !brief,
): String {
  // The summary is always written first, optionally prefixed by "name: ". Each later section is
  // separated by a blank line, and the final trim drops the trailing newline. With brief = true
  // and nothing else set, the result is just the summary line.
  return buildString {
    if (includeName) {
      append("$name: ")
    }

    val toolAnnotation = toolDescription
    val summary = toolAnnotation.summary
    val description = toolAnnotation.description
    val hint = toolAnnotation.instructions
    append(summary).appendLine()

    // A blank description or instruction text is skipped even when requested, so no empty
    // paragraph appears.
    if (includeDescription && description.isNotBlank()) {
      appendLine()
      append(description).appendLine()
    }

    if (includeInstructions && hint.isNotBlank()) {
      appendLine()
      append(hint).appendLine()
    }

    if (includeArguments) {
      val toolArguments = toolArguments
      // Arguments are listed in primary-constructor order. The whole section is omitted when Args
      // has no primary constructor, toolArguments is null, or there are no parameters.
      argKlass.primaryConstructor?.let {
        if (toolArguments != null && it.parameters.isNotEmpty()) {
          appendLine("\nArguments:")
          it.parameters.forEach { p ->
            val argument =
              checkNotNull(toolArguments[p]) {
                "Missing @ToolArgument annotation on parameter ${p.name} in tool $name"
              }
            val type = p.type.toPromptFunctionParamType().name
            // The getToolArgument override wins over the annotation, matching the preference
            // already used to build toolArguments. A parameter without a name falls back to the
            // annotation's description.
            val description = p.name?.let { pName -> getToolArgument(pName)?.description ?: argument.description } ?: argument.description
            // Each entry reads "* name (type): description", where type is the name of the prompt
            // parameter type derived from the Kotlin type.
            appendLine("* ${p.name} ($type): $description")
          }
        }
      }
    }

    if (includeReturnValue) {
      // The Returns section appears only when the tool class carries a ToolResult annotation.
      toolResult?.let {
        // If returnValue is specified, add this.
        appendLine("\nReturns:")
        append(it.description).appendLine()
      }
    }

    if (includeExamples) {
      val examples = toolAnnotation.examples
      if (examples.isNotEmpty()) {
        // Two or more examples get an "Examples:" heading with one bullet each. A single example
        // gets the singular heading and one bullet.
        if (examples.size > 1) {
          appendLine("\nExamples:")
          examples.forEach { e -> appendLine("* $e") }
        } else appendLine("\nExample:\n* ${examples[0]}")
      }
    }
  }
    .trim()
}

/** Converts a internal [Response.ToolExecutionStatus] to an external [Content.FunctionCallResponse.Status]. */
fun Response.ToolExecutionStatus.toFunctionCallResponseStatus() =
  when (this) {
    // Each internal status maps to the external constant of the same name. Because this when is an
    // exhaustive expression over an enum, adding a constant to ToolExecutionStatus fails
    // compilation until it is mapped here and in the reverse function.
    ToolExecutionStatus.OK -> Content.FunctionCallResponse.Status.OK
    ToolExecutionStatus.ERROR_OCCURRED -> Content.FunctionCallResponse.Status.ERROR_OCCURRED
    ToolExecutionStatus.ERR_FILE_NOT_FOUND -> Content.FunctionCallResponse.Status.ERR_FILE_NOT_FOUND
    ToolExecutionStatus.ERR_FILE_INACCESSIBLE ->
      Content.FunctionCallResponse.Status.ERR_FILE_INACCESSIBLE
    ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT ->
      Content.FunctionCallResponse.Status.ERR_FILE_NOT_IN_PROJECT
    ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE ->
      Content.FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
    ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE ->
      Content.FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_GIT_IGNORE
    ToolExecutionStatus.ERR_FILE_CRITIC_TIMED_OUT ->
      Content.FunctionCallResponse.Status.ERR_FILE_CRITIC_TIMED_OUT
    ToolExecutionStatus.ERR_FILE_IS_DIRECTORY ->
      Content.FunctionCallResponse.Status.ERR_FILE_IS_DIRECTORY
    ToolExecutionStatus.ERR_INVALID_LINE_RANGE ->
      Content.FunctionCallResponse.Status.ERR_INVALID_LINE_RANGE
    ToolExecutionStatus.ERR_IO_EXCEPTION -> Content.FunctionCallResponse.Status.ERR_IO_EXCEPTION
    ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE ->
      Content.FunctionCallResponse.Status.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE
    ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT ->
      Content.FunctionCallResponse.Status.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT
    ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL ->
      Content.FunctionCallResponse.Status.ERR_USER_REJECTED_PROPOSAL
    ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE ->
      Content.FunctionCallResponse.Status.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE
    ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY ->
      Content.FunctionCallResponse.Status.BUILD_FINISHED_SUCCESSFULLY
    ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS ->
      Content.FunctionCallResponse.Status.BUILD_FINISHED_WITH_ERRORS
    ToolExecutionStatus.BUILD_TASK_NOT_FOUND ->
      Content.FunctionCallResponse.Status.BUILD_TASK_NOT_FOUND
    ToolExecutionStatus.BUILD_FAILED -> Content.FunctionCallResponse.Status.BUILD_FAILED
    ToolExecutionStatus.BUILD_INTERRUPTED -> Content.FunctionCallResponse.Status.BUILD_INTERRUPTED
    ToolExecutionStatus.GRADLE_ERR_NOT_ANDROID ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_NOT_ANDROID
    ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_MODULE_NOT_FOUND
    ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_ARTIFACT_NOT_FOUND
    ToolExecutionStatus.GRADLE_ERR_VARIANT_NOT_FOUND ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_VARIANT_NOT_FOUND
    ToolExecutionStatus.GRADLE_ERR_WRONG_ARTIFACT ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_WRONG_ARTIFACT
    ToolExecutionStatus.GRADLE_ERR_MISSING_DATA ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_MISSING_DATA
    ToolExecutionStatus.GRADLE_ERR_NO_MODULES ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_NO_MODULES
    ToolExecutionStatus.MALFORMATTED_TOOL_CALL ->
      Content.FunctionCallResponse.Status.MALFORMATTED_TOOL_CALL
    ToolExecutionStatus.INVALID_ARGUMENTS -> Content.FunctionCallResponse.Status.INVALID_ARGUMENTS
    ToolExecutionStatus.INVALID_URL -> Content.FunctionCallResponse.Status.INVALID_URL
  }

/** Converts an external [Content.FunctionCallResponse.Status] to an internal [Response.ToolExecutionStatus]. */
fun Content.FunctionCallResponse.Status.toToolExecutionStatus() =
  when (this) {
    // This is the inverse of toFunctionCallResponseStatus, so a round trip through both returns
    // the original constant. GRADLE_ERR_NO_MODULES sits in a different position here, but the
    // order of branches has no effect on the result.
    Content.FunctionCallResponse.Status.OK -> ToolExecutionStatus.OK
    Content.FunctionCallResponse.Status.ERROR_OCCURRED -> ToolExecutionStatus.ERROR_OCCURRED
    Content.FunctionCallResponse.Status.ERR_FILE_NOT_FOUND -> ToolExecutionStatus.ERR_FILE_NOT_FOUND
    Content.FunctionCallResponse.Status.ERR_FILE_INACCESSIBLE ->
      ToolExecutionStatus.ERR_FILE_INACCESSIBLE
    Content.FunctionCallResponse.Status.ERR_FILE_NOT_IN_PROJECT ->
      ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT
    Content.FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_AI_EXCLUDE ->
      ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
    Content.FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_GIT_IGNORE ->
      ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE
    Content.FunctionCallResponse.Status.ERR_FILE_CRITIC_TIMED_OUT ->
      ToolExecutionStatus.ERR_FILE_CRITIC_TIMED_OUT
    Content.FunctionCallResponse.Status.ERR_FILE_IS_DIRECTORY ->
      ToolExecutionStatus.ERR_FILE_IS_DIRECTORY
    Content.FunctionCallResponse.Status.ERR_INVALID_LINE_RANGE ->
      ToolExecutionStatus.ERR_INVALID_LINE_RANGE
    Content.FunctionCallResponse.Status.ERR_IO_EXCEPTION -> ToolExecutionStatus.ERR_IO_EXCEPTION
    Content.FunctionCallResponse.Status.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE ->
      ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE
    Content.FunctionCallResponse.Status.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT ->
      ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT
    Content.FunctionCallResponse.Status.ERR_USER_REJECTED_PROPOSAL ->
      ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
    Content.FunctionCallResponse.Status.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE ->
      ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE
    Content.FunctionCallResponse.Status.BUILD_FINISHED_SUCCESSFULLY ->
      ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY
    Content.FunctionCallResponse.Status.BUILD_FINISHED_WITH_ERRORS ->
      ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS
    Content.FunctionCallResponse.Status.BUILD_TASK_NOT_FOUND ->
      ToolExecutionStatus.BUILD_TASK_NOT_FOUND
    Content.FunctionCallResponse.Status.BUILD_FAILED -> ToolExecutionStatus.BUILD_FAILED
    Content.FunctionCallResponse.Status.BUILD_INTERRUPTED -> ToolExecutionStatus.BUILD_INTERRUPTED
    Content.FunctionCallResponse.Status.GRADLE_ERR_NO_MODULES ->
      ToolExecutionStatus.GRADLE_ERR_NO_MODULES
    Content.FunctionCallResponse.Status.GRADLE_ERR_NOT_ANDROID ->
      ToolExecutionStatus.GRADLE_ERR_NOT_ANDROID
    Content.FunctionCallResponse.Status.GRADLE_ERR_MODULE_NOT_FOUND ->
      ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND
    Content.FunctionCallResponse.Status.GRADLE_ERR_ARTIFACT_NOT_FOUND ->
      ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND
    Content.FunctionCallResponse.Status.GRADLE_ERR_VARIANT_NOT_FOUND ->
      ToolExecutionStatus.GRADLE_ERR_VARIANT_NOT_FOUND
    Content.FunctionCallResponse.Status.GRADLE_ERR_WRONG_ARTIFACT ->
      ToolExecutionStatus.GRADLE_ERR_WRONG_ARTIFACT
    Content.FunctionCallResponse.Status.GRADLE_ERR_MISSING_DATA ->
      ToolExecutionStatus.GRADLE_ERR_MISSING_DATA
    Content.FunctionCallResponse.Status.MALFORMATTED_TOOL_CALL ->
      ToolExecutionStatus.MALFORMATTED_TOOL_CALL
    Content.FunctionCallResponse.Status.INVALID_ARGUMENTS -> ToolExecutionStatus.INVALID_ARGUMENTS
    Content.FunctionCallResponse.Status.INVALID_URL -> ToolExecutionStatus.INVALID_URL
  }

/**
 * A function that an agent offers to the model. The model's call is turned into [Args], whose
 * primary constructor parameters are the function's parameters, each described by a
 * [ToolArgument]; the tool class itself carries a [ToolDescription] and may carry a [ToolResult].
 */
interface Tool<Args : Any> {
  /** The function name the model calls. */
  val name: String

  /** The icon shown beside the call in the chat; null for the generic one. */
  val icon: ToolIcon?
    get() = null

  /** The chat's text while the call with [args] runs. */
  @Nls fun getRunningDisplayText(args: Args): String

  /** The chat's text once the call with [args] has finished. */
  @Nls fun getCompletedDisplayText(args: Args): String

  /** A handler that carries out the call with [args]. */
  fun createHandler(context: ToolContext, args: Args): ToolHandler

  /**
   * A handler that shows a call recorded earlier, with the [response] it gave; null when the tool
   * does not show recorded calls.
   */
  suspend fun restoreHandler(project: Project, args: Args, response: Response, metadata: ToolCallMetadata): ToolHandler? =
    null

  /** The description of the argument named [argumentName], in place of its annotation; null = use the annotation. */
  fun getToolArgument(argumentName: String): ToolArgument? = null

  /** The tool class's [ToolDescription]. */
  val toolDescription: ToolDescription
    get() =
      this::class.annotations.filterIsInstance<ToolDescription>().firstOrNull()
        ?: throw IllegalStateException("Tool $name in ${this::class.qualifiedName} is missing @ToolDescription annotation")

  /**
   * The tool class's ToolResult annotation, or null when absent, in which case describe leaves out
   * the Returns section.
   */
  val toolResult: ToolResult?
    get() = this::class.annotations.filterIsInstance<ToolResult>().firstOrNull()

  /**
   * The description of each parameter of [Args], from [getToolArgument] or else its annotation; a
   * parameter with neither has no entry. Null when [Args] has no primary constructor.
   */
  val toolArguments: Map<KParameter, ToolArgument>?
    get() =
      argKlass.primaryConstructor?.parameters?.mapNotNull { p ->
        val argument = p.name?.let(::getToolArgument) ?: p.annotations.filterIsInstance<ToolArgument>().firstOrNull()
        // Parameters with no description are dropped rather than mapped to null. For Args(path,
        // line) with only path described, the map holds one entry, and describe with arguments
        // would then throw for line. Keys are KParameter objects, so two parameters never collide.
        argument?.let { p to it }
      }?.toMap()
}
