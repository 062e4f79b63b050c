/*
 * Finds a tool's argument class by reflection, from the type argument of the `Tool` supertype of
 * the tool's runtime class.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.Tool
import kotlin.reflect.KClass
import kotlin.reflect.full.allSupertypes

/** The class `Args` that [tool] names in its `Tool<Args>` supertype. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> getArgKlass(tool: Tool<T>): KClass<T> {
  // allSupertypes includes indirect supertypes, so a tool that inherits `Tool` through a base
  // class is found too.
  val supertype =
    tool::class.allSupertypes.firstOrNull { it.classifier == Tool::class }
      ?: throw IllegalStateException("Cannot find Tool supertype of ${tool::class.qualifiedName}")
  // A star projection has a null type, and a type parameter's classifier is not a KClass; both
  // cases throw.
  return supertype.arguments.first().type?.classifier as? KClass<T>
    ?: throw IllegalStateException("Cannot find the argument class of tool ${tool.name}")
}
