/*
 * Models tool input either as a typed parameter list or as raw JSON schema text.
 */
package com.android.studiobot.datamodel.conversations

sealed interface InputSchema {
  data class Parameters(val parameters: List<FunctionParameter>) : InputSchema

  data class Json(val jsonInputSchema: String) : InputSchema
}
