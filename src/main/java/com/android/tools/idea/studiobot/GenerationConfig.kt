package com.android.tools.idea.studiobot

/** The thinking options of a request; the same type as the agent SDK's. */
typealias ThinkingConfig = com.android.studiobot.datamodel.models.ThinkingConfig

/** What a request to the model is for. */
enum class UseCase {
  /** A turn of an agent that calls tools. */
  AGENT_MODE,
}

/** Options of one request to a [Model]. */
data class GenerationConfig(
  val thinkingConfig: ThinkingConfig? = null,
  val useCase: UseCase? = null,
)
