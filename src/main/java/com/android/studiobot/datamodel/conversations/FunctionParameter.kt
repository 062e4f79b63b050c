package com.android.studiobot.datamodel.conversations

/**
 * One parameter of a [ToolFunction], as the model sees it.
 */
data class FunctionParameter(
  val name: String,
  val type: FunctionParameterType,
  val description: String,
  val isRequired: Boolean,
)
