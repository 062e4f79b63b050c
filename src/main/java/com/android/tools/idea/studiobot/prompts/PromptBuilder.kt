/*
 * Describes a prompt as a DSL: each message method takes a lambda that adds chunks to a
 * MessageBuilder, a context message also gathers files and remote contexts, and metadata and
 * functions have their own small builders. The builders only collect values in mutable lists or
 * fields; build() is where they become a Prompt.
 */
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.MimeType

/** Builds a [Prompt] message by message. */
interface PromptBuilder {
  fun systemMessage(init: MessageBuilder.() -> Unit)

  fun userMessage(init: MessageBuilder.() -> Unit)

  fun modelMessage(init: MessageBuilder.() -> Unit)

  fun memoryMessage(init: MessageBuilder.() -> Unit)

  fun ruleMessage(init: MessageBuilder.() -> Unit)

  /** Adds a context message, with its files and remote contexts. */
  fun context(init: ContextMessageBuilder.() -> Unit)

  /**
   * Calls and responses take their values directly, not through a builder, since Prompt's
   * FunctionCallMessage and FunctionResponseMessage never hold chunks.
   */
  fun functionCall(name: String, args: Map<String, Any?>, thoughtSignature: String? = null, source: String? = null)

  fun functionResponse(name: String, response: String, source: String? = null)

  fun metadata(init: MetadataBuilder.() -> Unit)

  fun functions(init: FunctionsBuilder.() -> Unit)

  fun build(): Prompt

  /** Collects the chunks of one message. */
  open class MessageBuilder {
    /**
     * Chunks keep the order of the calls that added them.
     */
    val chunks = mutableListOf<Prompt.Chunk>()

    fun text(text: String, filesUsed: List<String>, thoughtSignature: String? = null, source: String? = null) {
      chunks += Prompt.TextChunk(text, filesUsed, thoughtSignature, source)
    }

    fun code(
      text: String,
      language: String,
      filesUsed: List<String>,
      thoughtSignature: String? = null,
      source: String? = null,
    ) {
      chunks += Prompt.CodeChunk(text, language, filesUsed, thoughtSignature, source)
    }

    /**
     * extraData defaults to an empty map here, while BlobChunk's own default is null.
     */
    fun blob(
      data: ByteArray,
      mimeType: MimeType,
      filesUsed: List<String>,
      extraData: Map<String, String> = emptyMap(),
      source: String? = null,
    ) {
      chunks += Prompt.BlobChunk(data, mimeType, filesUsed, extraData, source)
    }

    /**
     * There is no filesUsed parameter: a ThoughtChunk always reports an empty list.
     */
    fun thought(
      thought: String,
      thoughtSignature: String?,
      providerClass: String?,
      modelId: String?,
      extraParts: List<String> = emptyList(),
    ) {
      chunks += Prompt.ThoughtChunk(thought, thoughtSignature, providerClass, modelId, extraParts)
    }
  }

  /** Collects the chunks, files and remote contexts of a context message. */
  class ContextMessageBuilder : MessageBuilder() {
    val files = mutableListOf<Prompt.ContextFile>()
    val remoteContexts = mutableListOf<String>()

    /**
     * Each call appends, so files from several calls add up, duplicates included.
     */
    fun files(files: List<Prompt.ContextFile>) {
      this.files += files
    }

    fun remoteContexts(remoteContexts: List<String>) {
      this.remoteContexts += remoteContexts
    }
  }

  class MetadataBuilder {
    var metadata: Prompt.PromptMetadata? = null

    /**
     * Each call replaces the metadata set before; it stays null if never called.
     */
    fun metadata(metadata: Prompt.PromptMetadata) {
      this.metadata = metadata
    }
  }

  class FunctionsBuilder {
    /**
     * AUTO is the only mode Prompt.FunctionCallingMode has.
     */
    var mode: Prompt.FunctionCallingMode = Prompt.FunctionCallingMode.AUTO
    val functions = mutableListOf<Prompt.Function>()

    fun functions(functions: List<Prompt.Function>) {
      this.functions += functions
    }
  }
}
