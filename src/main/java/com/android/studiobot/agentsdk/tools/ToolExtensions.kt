/*
 * Builds the model-facing description of a Tool from its argument class by reflection. getArgKType
 * reads the type argument the tool class passes to Tool, and getArgKlass and getArgSerializer are
 * built on it. toPromptFunction walks that class's primary constructor, maps each parameter type
 * through toPromptFunctionParamType (recursing into lists and object classes), and takes its text
 * from describe. A parameter's description comes first from getToolArgument by parameter name,
 * then from its own ToolArgument annotation.
 */
package com.android.studiobot.agentsdk.tools

import com.android.studiobot.datamodel.conversations.FunctionParameter
import com.android.studiobot.datamodel.conversations.FunctionParameterType
import com.android.studiobot.datamodel.conversations.ToolFunction
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer
import kotlin.jvm.java
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor

internal fun <T : Any> Tool<T>.getArgKlass(): KClass<T> {
  // The cast is unchecked, so a classifier that is a type parameter rather than a class fails here
  // with ClassCastException.
  return getArgKType().classifier as KClass<T>
}

internal fun <T : Any> Tool<T>.getArgSerializer(): KSerializer<T> {
  try {
    // serializer(KType) throws SerializationException when no serializer exists for the type; it
    // is rethrown as IllegalStateException naming the type.
    return serializer(getArgKType()) as KSerializer<T>
  } catch (e: SerializationException) {
    throw IllegalStateException("Cannot serialize ${getArgKType()}", e)
  }
}

/** Gets [KType] representing [T]. */
private fun Tool<*>.getArgKType(): KType {
  // supertypes holds only direct supertypes, so this finds T only when the runtime class itself
  // names Tool; if Tool is reached only through an intermediate class, it throws.
  val toolSupertype = this::class.supertypes.firstOrNull() { it.classifier == Tool::class }
                      ?: throw IllegalStateException("Cannot find Tool supertype")

  // Tool's single type argument is T; a star projection has a null type and ends in the exception.
  return toolSupertype.arguments.first().type
         ?: throw IllegalStateException("Cannot find type argument for Tool")
}

/**
 * Gives a method description of a [ToolFunction]. i.e. what it looks like to the model so it can
 * generate a prompt correctly.
 */
internal fun Tool<*>.toPromptFunction(): ToolFunction {
  val klass = getArgKlass()
  // If the argument class has no primary constructor, the tool is given an empty parameter list.
  val parameters = klass.primaryConstructor?.let {
    it.parameters.map { param ->
      // For now, disallow all nullable parameters.
      check(!param.type.isMarkedNullable) {
        "Nullable types are not yet supported in agent tool parameters: ${param.type}; " +
        "violating tool is ${this.name} for parameter ${param.name}"
      }

      // Try and get the description from an external annotation...
      val toolArgument = param.name?.let(::getToolArgument)
                         // Or an inline annotation.
                         ?: param.annotations.firstOrNull { it is ToolArgument } as? ToolArgument
      // A parameter with a default value is optional, so for (path: String, depth: Int = 1) only
      // path is required.
      FunctionParameter(
        name = param.name!!,
        type = param.type.toPromptFunctionParamType(),
        description = toolArgument?.description ?: "",
        isRequired = !param.isOptional
      )
    }
  } ?: listOf()

  // Arguments are left out of the text because they are sent in structured form as parameters.
  return ToolFunction(
    name = this.name,
    description = describe(includeArguments = false),
    parameters = parameters
  )
}

/**
 * Maps a Kotlin [KType] to the representation used by the LLM service to understand parameter
 * types.
 */
fun KType.toPromptFunctionParamType(): FunctionParameterType {
  return when (val classifier = this.classifier) {
    String::class -> FunctionParameterType.String
    Int::class -> FunctionParameterType.Integer
    Float::class, Double::class -> FunctionParameterType.Number
    Boolean::class -> FunctionParameterType.Boolean
    // single() throws unless there is exactly one type argument, and a star projection has no
    // type; for example, List<String> becomes List(String).
    List::class -> {
      val elementType = arguments.single().type
                        ?: error("must specify explicit element type: $this")
      check(!elementType.isMarkedNullable) {
        "nullable list elements are currently unsupported"
      }
      FunctionParameterType.List(elementType.toPromptFunctionParamType())
    }
    else -> if (classifier is KClass<*>) {
      // If it's an enum...
      if (classifier.isSubclassOf(Enum::class)) {
        // Enums are sent as strings limited to the constant names; enum Mode { FAST, SLOW } gives
        // values FAST and SLOW.
        FunctionParameterType.Enum(
          itemType = FunctionParameterType.String,
          enumValues = classifier.java.enumConstants.map { (it as Enum<*>).name }
        )
      }
      // If it's an argument "object"...
      else {
        // If this class has type parameters, then no bueno.
        require(arguments.isEmpty()) {
          "generic type parameters not supported in tool params"
        }

        // Object classes MUST have a primary constructor.
        val args = classifier.primaryConstructor?.parameters
                   ?: error("tool object types must have a primary constructor: ${classifier.java.name}")

        // Each field type is mapped recursively, and only fields without defaults are required;
        // (x: Int, y: String = "a") gives fields x: Integer and y: String, with only x required.
        FunctionParameterType.Object(
          fields = args.associate {
            (it.name ?: error("tool object fields must have names: $it")) to
            it.type.toPromptFunctionParamType()
          },
          requiredFields = args.filter { !it.isOptional }.map { checkNotNull(it.name) }
        )
      }
    } else error("unrecognized type: $this")
  }
}

/**
 * brief switches off every section except the summary, and each flag can still be set on its own.
 */
private fun Tool<*>.describe(
  brief: Boolean = false,
  includeName: Boolean = false,
  includeDescription: Boolean = !brief,
  includeInstructions: Boolean = !brief,
  includeArguments: Boolean = !brief,
  includeReturnValue: Boolean = !brief,
  includeExamples: Boolean = !brief,
): String {
  val sb = StringBuilder()

  if (includeName) {
    sb.append("$name: ")
  }

  val desc = toolDescription
  val summary = desc.summary
  val description = desc.description
  val instructions = desc.instructions
  // The summary is appended whatever the flags are.
  sb.append(summary)
  sb.append('\n')

  if (includeDescription && description.isNotBlank()) {
    sb.append('\n')
    sb.append(description)
    sb.append('\n')
  }

  if (includeInstructions && instructions.isNotBlank()) {
    sb.append('\n')
    sb.append(instructions)
    sb.append('\n')
  }

  if (includeArguments) {
    val annotations = toolArguments
    val params = getArgKlass().primaryConstructor?.parameters

    // When toolArguments is null, or the constructor has no parameters, the Arguments section is
    // left out.
    if (params != null && annotations != null && params.isNotEmpty()) {
      sb.append("\nArguments:")
      sb.append('\n')

      params.forEach { param ->
        val argDescAnnotation = annotations[param] ?: error(
          "Missing @ToolArgument annotation on parameter ${param.name} in tool $name")
        val paramType = param.type.toPromptFunctionParamType()

        val typeName = paramType.name
        // A description found by getToolArgument for the name takes priority over the one in the
        // annotation map.
        val paramDescription = param.name?.let(::getToolArgument)?.description
                               ?: argDescAnnotation.description

        sb.append("* ${param.name} ($typeName): $paramDescription")
        sb.append('\n')
      }
    }
  }

  if (includeReturnValue) {
    val returnValue = toolResult
    if (returnValue != null) {
      sb.append("\nReturns:")
      sb.append('\n')
      sb.append(returnValue.description)
      sb.append('\n')
    }
  }

  if (includeExamples) {
    if (desc.examples.isNotEmpty()) {
      // A single example gets the heading "Example:", and two or more get "Examples:" followed by
      // a bullet list.
      if (desc.examples.size > 1) {
        sb.append("\nExamples:")
        sb.append('\n')
        desc.examples.forEach {
          sb.append("* $it")
          sb.append('\n')
        }
      }
      else {
        sb.append("\nExample:\n* ${desc.examples.get(0)}")
        sb.append('\n')
      }
    }
  }

  // trim drops the trailing newline that each section leaves behind.
  return sb.toString().trim()
}
