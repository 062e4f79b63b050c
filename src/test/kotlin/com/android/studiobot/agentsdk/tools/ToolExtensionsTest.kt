/*
 * Checks how a tool becomes the function description sent to the model. toPromptFunction builds
 * the text from the tool's summary, description, result and example annotations.
 * toPromptFunctionParamType maps each argument's Kotlin type to a parameter type. A nullable
 * argument and a Map type have no mapping and are rejected with an exception.
 */
package com.android.studiobot.agentsdk.tools

import com.android.studiobot.agentsdk.impl.tools.TaskTool
import com.android.studiobot.datamodel.conversations.FunctionParameter
import com.android.studiobot.datamodel.conversations.FunctionParameterType
import com.android.studiobot.datamodel.conversations.ToolFunction
import kotlin.reflect.typeOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ToolExtensionsTest {
  @Test
  fun `a tool is described to the model by its annotations and arguments`() {
    assertEquals(
      ToolFunction(
        "task",
        "Runs a task in a sub-agent\n\nReturns:\nThe result of the sub-agent execution",
        listOf(FunctionParameter("prompt", FunctionParameterType.String, "The prompt to run", true)),
      ),
      TaskTool().toPromptFunction(),
    )
    val sum = SumTool().toPromptFunction()
    // The sections are joined by blank lines in the order summary, description, Returns, then the
    // example list.
    assertEquals("Adds two numbers\n\nIntegers only.\n\nReturns:\nThe sum\n\nExample:\n* sum(1, 2)", sum.description)
    // A parameter is marked required only when it has no default, so b, which defaults to 0, gets
    // false.
    assertEquals(
      listOf(
        FunctionParameter("a", FunctionParameterType.Integer, "first", true),
        FunctionParameter("b", FunctionParameterType.Integer, "second", false),
      ),
      (sum.inputSchema as com.android.studiobot.datamodel.conversations.InputSchema.Parameters).parameters,
    )
  }

  @Test
  fun `enums, lists and nested objects map to their parameter types`() {
    val color = FunctionParameterType.Enum(FunctionParameterType.String, listOf("RED", "GREEN"))
    assertEquals(color, typeOf<Color>().toPromptFunctionParamType())
    assertEquals(FunctionParameterType.List(FunctionParameterType.Integer), typeOf<List<Int>>().toPromptFunctionParamType())
    // Only a is listed as required, because b has the default "x".
    assertEquals(
      FunctionParameterType.Object(
        mapOf("a" to FunctionParameterType.Integer, "b" to FunctionParameterType.String),
        listOf("a"),
      ),
      typeOf<Inner>().toPromptFunctionParamType(),
    )
  }

  private class NullableTool : Tool<NullableTool.Args> {
    data class Args(val x: Int?)

    override val name: String
      get() = "nullable"

    override fun createHandler(context: InvocationContext, args: Args): ToolHandler = error("not run")
  }

  @Test
  fun `a nullable argument or a generic object is rejected`() {
    // The message gives the type with its question mark, then the tool name and the parameter.
    assertEquals(
      "Nullable types are not yet supported in agent tool parameters: kotlin.Int?; " +
        "violating tool is nullable for parameter x",
      assertFailsWith<IllegalStateException> { NullableTool().toPromptFunction() }.message,
    )
    assertFailsWith<IllegalArgumentException> { typeOf<Map<String, Int>>().toPromptFunctionParamType() }
  }
}
