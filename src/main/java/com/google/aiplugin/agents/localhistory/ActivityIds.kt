package com.google.aiplugin.agents.localhistory

import com.intellij.history.ActivityId

/** Groups the agent's edits in the IDE's local history, so that they show, and can be reverted, as the agent's. */
val DEFAULT_GEMINI_ACTIVITY_ID: ActivityId? = ActivityId("com.google.aiplugin.agents", "agentEdit")
