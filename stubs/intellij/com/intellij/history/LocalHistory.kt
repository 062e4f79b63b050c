// Stand-in for the IDE platform's LocalHistory (com.intellij): groups changes into named actions;
// the stand-in records no history, it only opens and closes the actions.
package com.intellij.history

/** What kind of activity a local-history action belongs to, e.g. the agent's edits. */
data class ActivityId(val providerId: String, val kind: String)

/** A group of changes that is open until [finish]. */
interface LocalHistoryAction {
  fun finish()
}

class LocalHistory private constructor() {
  fun startAction(name: String?, activityId: ActivityId?): LocalHistoryAction = object : LocalHistoryAction {
    override fun finish() {}
  }

  companion object {
    private val instance = LocalHistory()

    @JvmStatic fun getInstance(): LocalHistory = instance
  }
}
