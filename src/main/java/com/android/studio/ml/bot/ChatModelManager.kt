package com.android.studio.ml.bot

import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import llm.ScriptedModel

/** The models the chat talks to. No model picker sets one, so the chat uses the default. */
@Service
class ChatModelManager {
  /** The LLM service's stand-in: the model that answers from the script the user gives it. */
  private val defaultModel: Model by lazy { ScriptedModel() }

  /** The model the user picked for the chat, else the default one. */
  fun getCurrentChatModelOrDefault(): Model = defaultModel

  companion object {
    /** The application's model manager. */
    fun getInstance(): ChatModelManager = service()
  }
}
