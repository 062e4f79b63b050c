package com.android.studiobot.agentsdk.tools

import com.android.studiobot.agentsdk.conversations.MutableToolCallStep
import com.android.studiobot.datamodel.tools.Response

/** A tool for the tests: adds its two arguments, or fails with "boom" on a negative one. */
@ToolResult(description = "The sum")
@ToolDescription(summary = "Adds two numbers", description = "Integers only.", examples = ["sum(1, 2)"])
class SumTool : Tool<SumTool.Args> {
  data class Args(@ToolArgument("first") val a: Int, @ToolArgument("second") val b: Int = 0)

  override val name: String
    get() = "sum"

  override fun createHandler(context: InvocationContext, args: Args): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep) {
        check(args.a >= 0) { "boom" }
        step.response = Response.success("${args.a + args.b}")
      }
    }
}

enum class Color { RED, GREEN }

data class Inner(val a: Int, val b: String = "x")

/** Arguments of every kind a tool may take. */
data class ShapeArgs(val c: Color = Color.RED, val l: List<Int>, val i: Inner)

/** A tool for the tests whose arguments are of every kind; its handler waits until cancelled. */
@ToolDescription(summary = "Draws a shape", examples = [])
class ShapeTool : Tool<ShapeArgs> {
  override val name: String
    get() = "shape"

  override fun createHandler(context: InvocationContext, args: ShapeArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep) = kotlinx.coroutines.awaitCancellation()
    }
}
