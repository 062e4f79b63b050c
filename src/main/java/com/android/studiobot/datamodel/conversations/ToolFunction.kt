/*
 * Describes a callable tool by its name, description and input schema.
 */
package com.android.studiobot.datamodel.conversations

data class ToolFunction(
  val name: String,
  val description: String,
  val inputSchema: InputSchema,
) {
  /**
   * Wraps the parameter list in InputSchema.Parameters.
   */
  constructor(
    name: String,
    description: String,
    parameters: List<FunctionParameter>,
  ) : this(name, description, InputSchema.Parameters(parameters))
}
