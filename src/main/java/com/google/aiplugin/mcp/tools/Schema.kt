package com.google.aiplugin.mcp.tools

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.mcp.McpHostImpl
import com.google.aiplugin.mcp.id
import io.modelcontextprotocol.kotlin.sdk.Tool
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.shared.McpJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull

private const val MAX_TOOL_NAME_LENGTH = 64

// We will truncate this id if necessary to fit in MAX_TOOL_NAME_LENGTH
private const val MIN_CLIENT_NAME_LENGTH = 16


/** Encode the Tool in a name usable in the `AiFunction` API. */
fun Tool.qualifiedName(client: Client): String {
  // Anything outside ASCII letters, digits and underscore becomes "_", so "my-tool.v2" becomes
  // "my_tool_v2".
  fun String.sanitize(): String = replace("""[^a-zA-Z0-9_]""".toRegex(), "_")

  // The whole name, including the "mcp__" prefix and the "__" separator, must fit in
  // MAX_TOOL_NAME_LENGTH characters.
  val availableLength = MAX_TOOL_NAME_LENGTH - (5 + 2)

  var clientName = client.id().sanitize()
  var toolName = name.sanitize()

  if (clientName.length + toolName.length > availableLength) {
    // Keep at least MIN_CLIENT_NAME_LENGTH characters of the client name where possible.
    val minClientLen = MIN_CLIENT_NAME_LENGTH.coerceAtMost(clientName.length)
    // Try to keep the tool and client lengths within budget, truncating one of them if not
    if (toolName.length > (availableLength - minClientLen)) {
      // Worked example: with a 30-char client id and a 50-char tool name, the budget is 64 - 7 =
      // 57. The tool is cut to 57 - 16 = 41 characters and then the client to 57 - 41 = 16, so the
      // full name is exactly 64 characters.
      toolName = toolName.substring(0, availableLength - minClientLen)
    }
    if (clientName.length > (availableLength - toolName.length)) {
      clientName = clientName.substring(0, availableLength - toolName.length)
    }
  }

  return "mcp__${clientName}__$toolName"
}

fun Tool.toPromptFunction(client: Client? = null): Prompt.Function? {
  return try {
    // Without a client, the raw tool name is used without sanitizing or length limits.
    val name = client?.let { qualifiedName(it) } ?: name
    val description = description ?: ""

    if (inputSchema.additionalSchema != null) {
      // Pass the JSON schema through as-is
      val schema = McpJson.encodeToString(Tool.Input.serializer(), inputSchema)
      Prompt.Function(name, description, Prompt.InputSchema.Json(schema))
    } else {
      Prompt.Function(
        name = name,
        description = description,
        inputSchema = Prompt.InputSchema.Parameters(parameters = inputSchema.toFunctionParameters()),
      )
    }
  } catch (e: Exception) {
    McpHostImpl.LOG.warn("Couldn't parse tool input schema: $inputSchema", e)
    null
  }
}

/**
 * Serializes the given [arguments] according to a tool's schema as JSON.
 *
 * If the input has an additional schema, the arguments are converted to JSON as they are.
 *
 * Otherwise, each argument is instantiated against the schema of its property.
 */
fun Tool.Input.serializeArgs(arguments: Map<String, Any?>): Map<String, JsonElement> {
  // In passthrough mode, values are converted only by their runtime type. Otherwise every argument
  // key must have a property schema, or the !! throws.
  if (additionalSchema != null) {
    // Passthrough mode does no serialization
    return arguments.mapValues { (_, v) -> v.toJsonElement() }
  }

  // Every argument is expected to have a property schema in this input.
  return arguments.map { (k, v) -> k to properties[k]!!.instantiate(v) }.toMap()
}

private fun Any?.toJsonElement(): JsonElement {
  // Map keys are stringified, so a null key becomes "null". Unrecognised values fall back to
  // toString().
  return when (this) {
    null -> JsonNull
    is JsonElement -> this
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is String -> JsonPrimitive(this)
    is List<*> -> JsonArray(map { it.toJsonElement() })
    is Map<*, *> -> JsonObject(entries.associate { (k, v) -> "$k" to v.toJsonElement() })
    else -> JsonPrimitive(toString())
  }
}

/**
 * Converts the input parameter definitions to [Prompt.FunctionParameter]s suitable for use in
 * function calling.
 */
fun Tool.Input.toFunctionParameters(): List<Prompt.FunctionParameter> {
  // A null required list marks every parameter as optional.
  return properties.map { (name, schema) ->
    val type = schema.toFunctionParameterType()
    val description = schema.jsonObject["description"]?.jsonPrimitive?.contentOrNull ?: ""
    Prompt.FunctionParameter(
      name = name,
      description = description,
      type = type,
      isRequired = required?.contains(name) ?: false,
    )
  }.toList()
}

/**
 * Take a value generated based on the given schema and return the JSON element that the MCP Tool
 * takes.
 *
 * For `anyOf` schemas the first matching schema is used; values of an unhandled schema type are
 * passed as a string.
 */
fun JsonElement.instantiate(value: Any?): JsonElement {
  // The first option that does not throw wins, so option order matters.
  jsonObject["anyOf"]?.jsonArray?.let { anyOf ->
    return anyOf.firstNotNullOfOrNull { schema ->
      try {
        schema.instantiate(value)
      } catch (e: Exception) {
        null
      }
    } ?: throw IllegalArgumentException("Value does not match any of the schemas in 'anyOf'")
  }

  // Only String values are accepted, and they are compared with the content of each enum entry.
  // For a numeric enum [1, 2], only "1" or "2" match, and the result is the enum's own number.
  jsonObject["enum"]?.jsonArray?.let { enumArray ->
    val expectedValues = enumArray.map { it.jsonPrimitive.content }
    if (value is String && value in expectedValues) {
      return enumArray[expectedValues.indexOf(value)]
    } else {
      throw IllegalArgumentException(
        "Value '$value' is not a valid enum value: ${expectedValues.joinToString()}"
      )
    }
  }

  val valueClass = value?.let { it::class.simpleName } ?: "null"
  when (jsonObject["type"]?.jsonPrimitive?.content) {
    "boolean" -> {
      if (value is Boolean) return JsonPrimitive(value)
      else throw IllegalArgumentException("Expected Boolean, but `$value` is $valueClass")
    }
    "integer" -> {
      return when (value) {
        is Int -> JsonPrimitive(value)
        is Number ->
          if (value.toDouble() % 1 == 0.0) JsonPrimitive(value.toLong())
          else throw IllegalArgumentException("Expected Int, but `$value` is $valueClass")
        else -> throw IllegalArgumentException("Expected Int, but `$value` is $valueClass")
      }
    }
    "number" -> {
      if (value is Number) return JsonPrimitive(value)
      else throw IllegalArgumentException("Expected Number, but `$value` is $valueClass")
    }
    "string" -> {
      if (value is String) return JsonPrimitive(value)
      else throw IllegalArgumentException("Expected String, but `$value` is $valueClass")
    }
    "array" -> {
      val items =
        jsonObject["items"]?.jsonObject
          ?: throw IllegalArgumentException("Array schema missing 'items' property")
      if (value is List<*>) {
        return JsonArray(value.map { items.instantiate(it) })
      } else {
        throw IllegalArgumentException(
          "Expected `$value` to be List, but got ${value?.let { it::class.simpleName } ?: "null"}"
        )
      }
    }
    "object" -> {
      val properties =
        jsonObject["properties"]?.jsonObject
          ?: throw IllegalArgumentException("Object schema missing 'properties' property")
      if (value is Map<*, *>) {
        // As at the top level, only the given keys are sent, and each must have a property schema.
        return JsonObject(value.entries.associate { (k, v) -> "$k" to properties["$k"]!!.instantiate(v) })
      } else {
        throw IllegalArgumentException(
          "Expected `$value` to be Map, but got ${value?.let { it::class.simpleName } ?: "null"}"
        )
      }
    }
    "null" -> {
      if (value == null) return JsonNull
      else throw IllegalArgumentException("Value '$value' is not null")
    }
    else -> {
      McpHostImpl.LOG.warn("Unhandled schema type: ${jsonObject["type"]?.jsonPrimitive?.content}")
      // This branch also handles a schema with no "type". The value is stringified, so null
      // becomes "null".
      return JsonPrimitive("$value")
    }
  }
}

/**
 * Converts a JSON schema to a [Prompt.FunctionParameterType] suitable for use in function
 * calling.
 */
private fun JsonElement.toFunctionParameterType(): Prompt.FunctionParameterType {
  // Only the first anyOf option is used for the parameter type. An empty anyOf throws.
  jsonObject["anyOf"]?.jsonArray?.let { anyOf ->
    return anyOf.first().toFunctionParameterType()
  }

  // Enum values are taken as strings.
  val enumValues = jsonObject["enum"]?.jsonArray?.map { it.jsonPrimitive.content }

  // Unknown or missing types are presented as String, matching how instantiate passes such values
  // as strings.
  val type: Prompt.FunctionParameterType =
    when (jsonObject["type"]?.jsonPrimitive?.content) {
      "boolean" -> Prompt.FunctionParameterType.Boolean
      "integer" -> Prompt.FunctionParameterType.Integer
      "number" -> Prompt.FunctionParameterType.Number
      "string" -> Prompt.FunctionParameterType.String
      "array" -> Prompt.FunctionParameterType.List(jsonObject["items"]!!.jsonObject.toFunctionParameterType())
      "object" -> Prompt.FunctionParameterType.Object(
          properties =
            jsonObject["properties"]!!.jsonObject.mapValues { (_, v) ->
              v.jsonObject.toFunctionParameterType()
            },
          requiredFields = jsonObject["required"]?.jsonArray?.map { it.jsonPrimitive.content }
            ?: listOf()
        )
      else -> Prompt.FunctionParameterType.String
    }
  // An enum keeps its underlying type and adds the allowed values.
  return enumValues?.let { Prompt.FunctionParameterType.Enum(type, enumValues) } ?: type
}
