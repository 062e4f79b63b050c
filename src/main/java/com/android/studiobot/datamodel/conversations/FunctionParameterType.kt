package com.android.studiobot.datamodel.conversations

/**
 * The type of a [FunctionParameter]; [name] is its JSON schema type name. The nested names shadow
 * the Kotlin types of the same name, so the bodies below spell those out in full.
 */
sealed class FunctionParameterType(val name: kotlin.String) {
  data object String : FunctionParameterType("string")

  data object Integer : FunctionParameterType("integer")

  data object Number : FunctionParameterType("number")

  data object Boolean : FunctionParameterType("boolean")

  data class List(val elementType: FunctionParameterType) : FunctionParameterType("array")

  /** One of [enumValues], each of the [itemType]. */
  data class Enum(
    val itemType: FunctionParameterType,
    val enumValues: kotlin.collections.List<kotlin.String>,
  ) : FunctionParameterType(itemType.name)

  /** A nested object with typed [fields]; only those in [requiredFields] must be given. */
  data class Object(
    val fields: Map<kotlin.String, FunctionParameterType>,
    val requiredFields: kotlin.collections.List<kotlin.String>,
  ) : FunctionParameterType("object")
}
