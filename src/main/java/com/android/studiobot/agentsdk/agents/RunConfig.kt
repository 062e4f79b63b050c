package com.android.studiobot.agentsdk.agents

/**
 * Configuration for the agent's execution flow.
 *
 * @property maxTurns How many times the agent may call the model in one run; the harness throws
 *   MaxRetriesExceededException when the model still asks for tools after that many turns.
 */
data class RunConfig(val maxTurns: Int = 50)
