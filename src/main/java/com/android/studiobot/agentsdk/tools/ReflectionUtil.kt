/*
 * Builds tool argument objects from a name-to-value map by calling the target class's primary
 * constructor with named parameters. instantiateArgs matches each key to a parameter and converts
 * its value with castToType. castToType calls itself for list elements and calls back into
 * instantiateArgs for nested map-valued parameters. Failures surface as IllegalArgumentException.
 */
package com.android.studiobot.agentsdk.tools

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor

internal object ReflectionUtil {

  /** Builds an instance of [klass] by passing [rawArgs] to its primary constructor by parameter name. */
  fun <Args : Any> instantiateArgs(klass: KClass<Args>, rawArgs: Map<String, Any?>): Args {
    // Checked first so the NoArgs singleton is returned and any raw arguments are ignored.
    if (klass == NoArgs::class) {
      @Suppress("UNCHECKED_CAST")
      return NoArgs as Args
    }

    val constructor = requireNotNull(klass.primaryConstructor)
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
        // Keys become KParameters so callBy can leave absent ones to their defaults. An unknown
        // key fails at once: for example, `pth` for a class with path and line lists "path, line".
        param to castToType(rawValue, param.type)
      }

    return try {
      constructor.callBy(args)
    } catch (e: IllegalArgumentException) {
      // callBy rejects a call that lacks a required parameter, and that case is restated by name.
      // For example, required {path, line} with only path given yields "Missing required argument:
      // line".
      val requiredArgs = constructor.parameters.filterNot { it.isOptional }.map { it.name }.toSet()
      val missing = requiredArgs - rawArgs.keys
      if (missing.isNotEmpty()) {
        throw IllegalArgumentException(
          "Missing required ${pluralize("argument", missing.size)}: ${missing.joinToString(", ")}",
          e,
        )
      }
      throw e
    }
  }

  private fun pluralize(word: String, size: Int): String = word + if (size > 1) "s" else ""
}

@Suppress("UNCHECKED_CAST")
fun castToType(value: Any?, targetType: KType): Any? {
  val klass = targetType.classifier
  require(klass is KClass<*>)
  // Only nullable targets accept null; for a non-nullable target, a null fails the type checks
  // below.
  if (targetType.isMarkedNullable && value == null) {
    return null
  }

  if (klass.isSubclassOf(Number::class)) {
    require(value is Number)
    // Numbers may arrive as any Number subtype, so they are narrowed by conversion; a Double 3.7
    // for an Int parameter becomes 3.
    return when (klass) {
      Int::class -> value.toInt()
      Long::class -> value.toLong()
      Float::class -> value.toFloat()
      Double::class -> value.toDouble()
      Byte::class -> value.toByte()
      Short::class -> value.toShort()
      else -> throw IllegalArgumentException("unhandled number type: $targetType")
    }
  } else if (klass.isSubclassOf(Enum::class)) {
    require(value is String) { "Required an enum literal, but received a ${value?.javaClass?.simpleName} (`$value`)" }
    // Enum values must match a constant name exactly, including case.
    return requireNotNull(klass.java.enumConstants).singleOrNull { (it as Enum<*>).name == value }
      ?: throw IllegalArgumentException("invalid enum variant: $value")
  } else if (klass == List::class) {
    require(value is List<*>) { "Required a List, but received a ${value?.javaClass?.simpleName} (`$value`)" }
    val elementType = requireNotNull(targetType.arguments.singleOrNull()?.type)
    return value.map { castToType(it, elementType) }
  } else if (klass == Boolean::class) {
    require(value is Boolean) { "Required a Boolean, but received a ${value?.javaClass?.simpleName} (`$value`)" }
    return value
  } else if (klass == String::class) {
    require(value is String) { "Required a String, but received a ${value?.javaClass?.simpleName} (`$value`)" }
    return value
  } else {
    // Any other class is treated as a nested argument class, built from a map with string keys.
    require(value is Map<*, *>)
    require(value.keys.all { it is String })
    return ReflectionUtil.instantiateArgs(klass, value as Map<String, *>)
  }
}
