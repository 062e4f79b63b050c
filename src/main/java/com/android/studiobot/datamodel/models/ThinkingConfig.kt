package com.android.studiobot.datamodel.models

/**
 * Represents the model's configuration for thinking.
 */
data class ThinkingConfig(
  // Include the model's thoughts in the response.
  val includeThoughts: Boolean?,
  // The thinking budget for the model.
  val thinkingBudget: Int? = null,
  // The model's thinking level.
  var thinkingLevel: ThinkingLevel? = null,
)
