package com.android.studiobot.agentsdk.tools

import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

internal object ReflectionUtil {

  /** Builds an instance of [klass] by passing [rawArgs] to its primary constructor by parameter name. */
  fun <Args : Any> instantiateArgs(klass: KClass<Args>, rawArgs: Map<String, Any?>): Args {
    // Any supplied rawArgs are ignored for NoArgs tools.
    if (klass == NoArgs::class) {
      @Suppress("UNCHECKED_CAST")
      return NoArgs as Args
    }

    val constructor = requireNotNull(klass.primaryConstructor)
    // Each key must match exactly one parameter name; an unknown key fails with the list of valid
    // names.
    val args =
      rawArgs.entries.associate { (name, rawValue) ->
        val param =
          constructor.parameters.singleOrNull { it.name == name }
            ?: throw IllegalArgumentException(
              buildString {
                append("No such argument `$name` for tool.")
                if (constructor.parameters.isEmpty()) {
                  append(" This tool does not accept any arguments.")
                } else {
                  append(
                    " Valid arguments are: ${constructor.parameters.mapNotNull { it.name }.joinToString(", ")}"
                  )
                }
              }
            )
        param to castToType(rawValue, param.type)
      }

    return try {
      // Optional parameters absent from args keep their defaults.
      constructor.callBy(args)
    } catch (e: IllegalArgumentException) {
      val requiredArgs = constructor.parameters.filterNot { it.isOptional }.map { it.name }.toSet()
      // For example, missing {path, line} gives "Missing required arguments: path, line".
      val missing = requiredArgs - rawArgs.keys
      if (missing.isNotEmpty()) {
        throw IllegalArgumentException(
          "Missing required ${pluralize("argument", missing.size)}: ${missing.joinToString(", ")}",
          e,
        )
      }
      // No required argument was missing, so the original failure is rethrown unchanged.
      throw e
    }
  }

  private fun pluralize(word: String, size: Int): String = word + if (size > 1) "s" else ""
}
