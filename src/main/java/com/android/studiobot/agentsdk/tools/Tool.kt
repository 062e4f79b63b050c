/*
 * Defines a tool that builds a ToolHandler from typed arguments and reads its metadata from
 * runtime annotations. createToolHandler converts an untyped map into Args with
 * ReflectionUtil.instantiateArgs over the class from getArgKlass, then passes the result to
 * createHandler, so an implementation only writes the typed version.
 */
package com.android.studiobot.agentsdk.tools

import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor

interface Tool<Args : Any> {
  /** The name of the tool. */
  val name: String

  fun createHandler(context: InvocationContext, args: Args): ToolHandler

  fun getToolArgument(argumentName: String): ToolArgument? = null

  fun createToolHandler(context: InvocationContext, args: Map<String, *>): ToolHandler {
    val typedArgs = ReflectionUtil.instantiateArgs(this.getArgKlass(), args)
    return createHandler(context, typedArgs)
  }

  val toolDescription: ToolDescription
    get() = this::class.annotations.firstNotNullOfOrNull {
      (it as? ToolDescription)
    } ?: throw IllegalStateException(
      "Tool $name in ${this::class.qualifiedName} is missing @ToolDescription annotation"
    )

  val toolResult: ToolResult?
    get() {
      return this::class.annotations.firstNotNullOfOrNull {
        (it as? ToolResult)
      }
    }

  /**
   * Maps each primary constructor parameter of the argument class to its [ToolArgument], taken from
   * [getToolArgument] or else from the parameter's annotation.
   */
  val toolArguments: Map<KParameter, ToolArgument>?
    get() {
      val primaryConstructor = getArgKlass().primaryConstructor
      if (primaryConstructor == null) {
        // No primary constructor yields null, while a parameter without any ToolArgument throws.
        return null
      } else {
        return primaryConstructor.parameters.associate { param ->
          param to (
            param.name?.let { getToolArgument(it) } ?: param.annotations.firstNotNullOfOrNull {
              it as? ToolArgument
            } ?:
              throw IllegalStateException("Missing @ToolArgument annotation on parameter ${param.name} in tool $name")
            )
        }
      }
    }
}
