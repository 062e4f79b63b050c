package com.android.studio.ml.metrics

/**
 * Tells the metrics which kind of AI action makes the next document change, so that it is counted
 * as AI-generated code rather than the user's typing.
 */
object AiCodeEditingActionListener {
  /** The kinds of AI action that edit code. */
  enum class CodeEditingAction { AI_CODE_GENERATION }

  /** The action behind the next document change, for the metrics to read. */
  @Volatile
  var pendingAction: CodeEditingAction? = null
    private set

  /** Marks the next document change as made by [action]. */
  @JvmStatic
  fun setCodeEditingAction(action: CodeEditingAction) {
    pendingAction = action
  }
}
