package com.google.aiplugin.agents.planning.agent

import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.planning.PlanningModeManager

/** Reminders that the planning agent gets for one turn only, drawn from the state of its session. */
object EphemeralMessages {
  /** A reminder for one turn. */
  data class EphemeralMessage(val text: String)

  /** The reminders for the next model call of [context]'s session: while the plan is unapproved, that it must wait. */
  fun getEphemeralMessages(context: InvocationContext): List<EphemeralMessage> {
    val approved = PlanningModeManager.getInstance(context.project).isPlanApproved(context.sessionId).value
    return if (approved) emptyList()
    else listOf(EphemeralMessage("The implementation plan has not been approved yet: do not change any file other than the plan."))
  }
}

/** The reminders as one message for the model. */
fun formatAsPrompt(messages: List<EphemeralMessages.EphemeralMessage>): String =
  messages.joinToString("\n", prefix = "<system-reminder>\n", postfix = "\n</system-reminder>") { it.text }
