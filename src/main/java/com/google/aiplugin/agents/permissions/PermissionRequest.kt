package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.ToolIcon
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A request to do something that needs permission, and the prompt that asks the user about it. */
abstract class PermissionRequest {
  /** One line that says what the agent wants. */
  abstract fun displayName(): String

  /** The permissions whose states decide this request. */
  abstract fun associatedPermissions(context: PermissionChecker.Context): List<Permission>

  /** The prompt shown when the request is not decided: its message and the choices. */
  abstract fun getApprovalOptions(context: PermissionChecker.Context): ApprovalOptions

  /** Why the user is asked although related permissions were granted or denied before, if so. */
  open fun createRequestRationale(context: PermissionChecker.Context): String? = null

  /** Appends the rationale, if any, as a paragraph of its own. */
  fun StringBuilder.appendRationale(context: PermissionChecker.Context) {
    createRequestRationale(context)?.let { append("\n\n").append(it).append("\n") }
  }

  /**
   * The prompt for one request: a markdown [message], the [options] to choose from, and the
   * permission they change. [juiChangePathHandler] opens a link clicked in the message.
   */
  class ApprovalOptions(
    val project: Project,
    val request: PermissionRequest,
    val permission: Permission,
    val checker: PermissionChecker,
    val icon: ToolIcon,
    val message: String,
    val juiChangePathHandler: ((String) -> Unit)? = null,
    val options: List<ApprovalOption>,
  )

  /**
   * One choice in a prompt. [action] runs when it is chosen (storing a new state where the choice
   * is lasting) and returns the decision for this request.
   */
  class ApprovalOption(
    val label: String,
    val hint: String,
    val default: Boolean = false,
    val checkboxes: List<Checkbox> = emptyList(),
    val markdown: Boolean = false,
    val action: (ApprovalOption) -> PermissionDecision,
  ) {
    /** Whether the option can be chosen now. */
    val enabled: StateFlow<Boolean> = MutableStateFlow(true)

    /** Chooses this option: runs its action, which may read [option]'s ticked checkboxes. */
    fun handle(option: ApprovalOption = this): PermissionDecision = action(option)
  }

  /**
   * An extra that an option applies when ticked, e.g. adding a command to the allow list.
   * [persistent] ones change stored permissions.
   */
  class Checkbox(val label: String, val persistent: Boolean = false, val markdown: Boolean = true, val action: () -> Unit) {
    val checked = MutableStateFlow(false)
  }
}
