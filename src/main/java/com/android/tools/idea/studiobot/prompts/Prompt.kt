package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project

/**
 * What is sent to a model: the conversation as [messages], the [functions] the model may call,
 * and [promptMetadata] that ties the prompt to a project and a user request. Built with a
 * [PromptBuilder].
 */
class Prompt(
  val messages: List<Message>,
  val functions: List<Function> = emptyList(),
  val functionCallingMode: FunctionCallingMode = FunctionCallingMode.AUTO,
  val promptMetadata: PromptMetadata? = null,
) {
  /** The prompt's size in tokens as last counted or estimated; 0 while unknown. */
  var tokens: Long = 0L

  /** A message of the conversation, made of [chunks]. */
  sealed interface Message {
    val chunks: List<Chunk>
  }

  /** Instructions that set up the model. */
  data class SystemMessage(override val chunks: List<Chunk>) : Message

  /** What the user said. */
  data class UserMessage(override val chunks: List<Chunk>) : Message

  /** What the model answered. */
  data class ModelMessage(override val chunks: List<Chunk>) : Message

  /** What the agent remembers across sessions. */
  data class MemoryMessage(override val chunks: List<Chunk>) : Message

  /** A rule the user set for the agent. */
  data class RuleMessage(override val chunks: List<Chunk>) : Message

  /** Context such as project files ([files]) and remote sources ([remoteContexts]). */
  data class ContextMessage(
    override val chunks: List<Chunk>,
    val files: List<ContextFile> = emptyList(),
    val remoteContexts: List<String> = emptyList(),
  ) : Message

  /** The model's call of the function [name] with [args]. */
  data class FunctionCallMessage(
    val name: String,
    val args: Map<String, Any?>,
    val thoughtSignature: String? = null,
    val source: String? = null,
  ) : Message {
    override val chunks: List<Chunk>
      get() = emptyList()
  }

  /** The [response] of the function [name], as the model reads it. */
  data class FunctionResponseMessage(val name: String, val response: String, val source: String? = null) :
    Message {
    override val chunks: List<Chunk>
      get() = emptyList()
  }

  /** A part of a message; [filesUsed] are the paths of the project files it was made from. */
  sealed interface Chunk {
    val filesUsed: List<String>
  }

  data class TextChunk(
    val text: String,
    override val filesUsed: List<String>,
    val thoughtSignature: String? = null,
    val source: String? = null,
  ) : Chunk

  data class CodeChunk(
    val text: String,
    val language: String,
    override val filesUsed: List<String>,
    val thoughtSignature: String? = null,
    val source: String? = null,
  ) : Chunk

  /** Binary data such as an image. */
  class BlobChunk(
    val data: ByteArray,
    val mimeType: MimeType,
    override val filesUsed: List<String>,
    val extraData: Map<String, String>? = null,
    val source: String? = null,
  ) : Chunk

  /** The model's reasoning, kept so that it can be sent back to the model that wrote it. */
  data class ThoughtChunk(
    val thought: String,
    val thoughtSignature: String?,
    val providerClass: String?,
    val modelId: String?,
    val extraParts: List<String> = emptyList(),
  ) : Chunk {
    override val filesUsed: List<String>
      get() = emptyList()
  }

  /** A file given as context: its [path], its text, and whether the user attached it. */
  data class ContextFile(val path: String, val fileText: String?, val attachedByUser: Boolean = false)

  /** The project and the id of the user request that the prompt belongs to. */
  data class PromptMetadata(val ideProject: Project?, val userPromptId: String)

  /** How the model may call the functions. */
  enum class FunctionCallingMode {
    /** The model decides whether to call a function. */
    AUTO,
  }

  /** A function the model may call. */
  data class Function(val name: String, val description: String, val inputSchema: InputSchema)

  /** The arguments a [Function] takes. */
  sealed interface InputSchema {
    /** A JSON schema, passed to the model as it is. */
    data class Json(val schema: String) : InputSchema

    /** A list of parameters. */
    data class Parameters(val parameters: List<FunctionParameter>) : InputSchema
  }

  data class FunctionParameter(
    val name: String,
    val description: String,
    val type: FunctionParameterType,
    val isRequired: Boolean,
  )

  /** The type of a function parameter. */
  sealed interface FunctionParameterType {
    data object String : FunctionParameterType

    data object Integer : FunctionParameterType

    data object Number : FunctionParameterType

    data object Boolean : FunctionParameterType

    data class List(val itemType: FunctionParameterType) : FunctionParameterType

    data class Object(
      val properties: Map<kotlin.String, FunctionParameterType>,
      val requiredFields: kotlin.collections.List<kotlin.String>,
    ) : FunctionParameterType

    /** One of [enumValues], each of the given [type]. */
    data class Enum(val type: FunctionParameterType, val enumValues: kotlin.collections.List<kotlin.String>) :
      FunctionParameterType
  }
}
