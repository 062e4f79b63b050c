/*
 * Tests how an MCP tool becomes what the model sees, and how the model's arguments become JSON
 * again. Small helpers build a Tool and a Tool.Input from JSON text. Each test then checks
 * qualifiedName, toPromptFunction or serializeArgs against exact expected values, so any change to
 * naming, type mapping or error messages fails here.
 */
package com.google.aiplugin.mcp.tools

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.Prompt.FunctionParameterType
import com.google.aiplugin.mcp.echoSchema
import com.google.aiplugin.mcp.inProcessClient
import com.google.aiplugin.mcp.installRegistry
import io.modelcontextprotocol.kotlin.sdk.Tool
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class SchemaTest {
  /**
   * Builds a tool with the given name, input schema and description, leaving the other constructor
   * arguments null; the description defaults to "d" so the expected prompt function can check that
   * it is kept.
   */
  private fun tool(name: String, schema: Tool.Input = echoSchema, description: String? = "d") =
    Tool(name, null, description, schema, null, null)

  /**
   * Parses the properties from JSON text; required stays null unless given, and the second check
   * of the prompt-function test relies on that.
   */
  private fun input(properties: String, required: List<String>? = null) =
    Tool.Input(Json.decodeFromString<JsonObject>(properties), required)

  @BeforeTest
  fun noConfiguredServers() {
    // Runs before every test, so each one starts with a null registry whatever an earlier test
    // installed.
    installRegistry(null)
  }

  @Test
  fun `a tool's name for the model is sanitized and fits in 64 characters`() {
    // Both '-' and '.' become '_', and the name gets "mcp__", the client name and "__" in front.
    assertEquals("mcp__my_server__my_tool_v2", tool("my-tool.v2").qualifiedName(inProcessClient("my-server")))

    // The client part keeps 16 characters where the tool name needs the room, else it keeps more.
    val lengths = listOf(30 to 50, 40 to 20, 5 to 100).map { (client, tool) ->
      val name = tool("y".repeat(tool)).qualifiedName(inProcessClient("x".repeat(client)))
      // Counting 'x' and 'y' isolates each part, since neither letter occurs in "mcp" or in the
      // underscores.
      listOf(name.count { it == 'x' }, name.count { it == 'y' }, name.length)
    }
    // The seven prefix and separator characters leave 57. With 30 and 50 the client is cut to 16
    // and the tool to 41. With 40 and 20 the tool fits and the client gets 37. With 5 and 100 the
    // client fits and the tool gets 52.
    assertEquals(listOf(listOf(16, 41, 64), listOf(37, 20, 64), listOf(5, 52, 64)), lengths)
  }

  @Test
  fun `a tool's schema becomes a prompt function`() {
    // One property of each shape: plain with a description, string enum, integer enum, array with
    // items, nested object with its own required list, anyOf, and one with no type at all.
    val schema = input(
      """{"s": {"type": "string", "description": "the s"}, "e": {"type": "string", "enum": ["a", "b"]},
        "ne": {"type": "integer", "enum": [1, 2]}, "l": {"type": "array", "items": {"type": "number"}},
        "o": {"type": "object", "properties": {"x": {"type": "boolean"}}, "required": ["x"]},
        "any": {"anyOf": [{"type": "integer"}, {"type": "string"}]}, "untyped": {}}""",
      required = listOf("s", "o"),
    )

    val function = tool("my-tool", schema).toPromptFunction(inProcessClient("srv"))

    // A missing description becomes "", and the integer enum values become the strings "1" and
    // "2". The anyOf property takes its first alternative's Integer, the untyped one becomes
    // String, and only s and o are required.
    val parameters = listOf(
      Prompt.FunctionParameter("s", "the s", FunctionParameterType.String, true),
      Prompt.FunctionParameter("e", "", FunctionParameterType.Enum(FunctionParameterType.String, listOf("a", "b")), false),
      Prompt.FunctionParameter("ne", "", FunctionParameterType.Enum(FunctionParameterType.Integer, listOf("1", "2")), false),
      Prompt.FunctionParameter("l", "", FunctionParameterType.List(FunctionParameterType.Number), false),
      Prompt.FunctionParameter(
        "o", "", FunctionParameterType.Object(mapOf("x" to FunctionParameterType.Boolean), listOf("x")), true,
      ),
      Prompt.FunctionParameter("any", "", FunctionParameterType.Integer, false),
      Prompt.FunctionParameter("untyped", "", FunctionParameterType.String, false),
    )
    // The qualified name joins "srv" and "my_tool", and the tool's description "d" is kept.
    assertEquals(Prompt.Function("mcp__srv__my_tool", "d", Prompt.InputSchema.Parameters(parameters)), function)
    // Without a client the name stays as the server gave it; no required list means all optional.
    assertEquals(
      Prompt.Function("my-tool", "", Prompt.InputSchema.Parameters(listOf(parameters[0].copy(isRequired = false)))),
      tool("my-tool", input("""{"s": {"type": "string", "description": "the s"}}"""), null).toPromptFunction(),
    )
    // A schema it can't read gives no function.
    assertNull(tool("t", input("""{"l": {"type": "array"}}""")).toPromptFunction())
  }

  @Test
  fun `arguments are checked and converted by their property's schema`() {
    val schema = input(
      """{"i": {"type": "integer"}, "e": {"enum": ["a", "b"]}, "any": {"anyOf": [{"type": "integer"}, {"type": "number"}]},
        "l": {"type": "array", "items": {"type": "integer"}}, "o": {"type": "object", "properties": {"b": {"type": "boolean"}, "n": {"type": "integer"}}},
        "bad": {"type": "array"}}"""
    )

    // The integer 2.0 is written as 2, and 2.5 fails the integer alternative but matches number.
    // The list's 1 and 2.0 both become integers, and o leaves out its optional n.
    val args = schema.serializeArgs(mapOf("i" to 2.0, "e" to "a", "any" to 2.5, "l" to listOf(1, 2.0), "o" to mapOf("b" to true)))

    assertEquals("""{"i":2,"e":"a","any":2.5,"l":[1,2],"o":{"b":true}}""", JsonObject(args).toString())
    // An object's optional property may be left out; a key its schema lacks fails, as at the top level.
    assertFailsWith<NullPointerException> { schema.serializeArgs(mapOf("o" to mapOf("b" to true, "z" to 1))) }
    // Each call passes one key. A string "3" is not taken as an integer, and "bad" fails on its
    // schema's missing items even for a list value.
    val errors = listOf("i" to "3", "e" to "c", "any" to "x", "bad" to listOf(1)).map { (key, value) ->
      assertFailsWith<IllegalArgumentException> { schema.serializeArgs(mapOf(key to value)) }.message
    }
    // The messages are compared word for word.
    assertEquals(
      listOf(
        "Expected Int, but `3` is String",
        "Value 'c' is not a valid enum value: a, b",
        "Value does not match any of the schemas in 'anyOf'",
        "Array schema missing 'items' property",
      ),
      errors,
    )
  }
}
