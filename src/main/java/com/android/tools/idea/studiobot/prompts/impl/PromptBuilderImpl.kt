/*
 * Collects a prompt's messages, function declarations and metadata through the PromptBuilder
 * blocks, then copies them into a Prompt. Each message method runs its block on a new
 * MessageBuilder and appends the resulting message to the single messages list. Functions and
 * metadata instead go into one builder each, kept for the life of this object, so every call
 * writes into the same place. build can be called more than once, and each result reflects
 * everything added so far.
 */
package com.android.tools.idea.studiobot.prompts.impl

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.PromptBuilder.ContextMessageBuilder
import com.android.tools.idea.studiobot.prompts.PromptBuilder.FunctionsBuilder
import com.android.tools.idea.studiobot.prompts.PromptBuilder.MessageBuilder
import com.android.tools.idea.studiobot.prompts.PromptBuilder.MetadataBuilder
import com.intellij.openapi.project.Project

/** Builds a prompt for [project]; messages keep the order in which they are added. */
class PromptBuilderImpl(val project: Project) : PromptBuilder {
  private val messages = mutableListOf<Prompt.Message>()
  /**
   * Both addAllFunctions and functions write into this one builder, and build reads its list and
   * mode from it.
   */
  private val functions = FunctionsBuilder()
  private val metadata = MetadataBuilder()

  /** Adds the messages of [prompt]. */
  fun addAll(prompt: Prompt) {
    // Only the messages are taken; the other prompt's functions and metadata are not carried over.
    messages += prompt.messages
  }

  fun addAllFunctions(functions: List<Prompt.Function>) {
    this.functions.functions(functions)
  }

  override fun systemMessage(init: MessageBuilder.() -> Unit) {
    messages += Prompt.SystemMessage(MessageBuilder().apply(init).chunks)
  }

  override fun userMessage(init: MessageBuilder.() -> Unit) {
    messages += Prompt.UserMessage(MessageBuilder().apply(init).chunks)
  }

  override fun modelMessage(init: MessageBuilder.() -> Unit) {
    messages += Prompt.ModelMessage(MessageBuilder().apply(init).chunks)
  }

  override fun memoryMessage(init: MessageBuilder.() -> Unit) {
    messages += Prompt.MemoryMessage(MessageBuilder().apply(init).chunks)
  }

  override fun ruleMessage(init: MessageBuilder.() -> Unit) {
    messages += Prompt.RuleMessage(MessageBuilder().apply(init).chunks)
  }

  override fun context(init: ContextMessageBuilder.() -> Unit) {
    val builder = ContextMessageBuilder().apply(init)
    // The files and remote contexts are copied with toList, so the message does not share the
    // builder's collections.
    messages += Prompt.ContextMessage(builder.chunks, builder.files.toList(), builder.remoteContexts.toList())
  }

  override fun functionCall(name: String, args: Map<String, Any?>, thoughtSignature: String?, source: String?) {
    messages += Prompt.FunctionCallMessage(name, args, thoughtSignature, source)
  }

  override fun functionResponse(name: String, response: String, source: String?) {
    messages += Prompt.FunctionResponseMessage(name, response, source)
  }

  override fun metadata(init: MetadataBuilder.() -> Unit) {
    // Every call runs its block on the same MetadataBuilder, so settings from separate calls meet
    // in one builder.
    metadata.init()
  }

  override fun functions(init: FunctionsBuilder.() -> Unit) {
    functions.init()
  }

  /**
   * Messages and functions are copied into new lists, so later additions do not change a Prompt
   * already returned; metadata is passed as the builder holds it.
   */
  override fun build(): Prompt =
    Prompt(messages.toList(), functions.functions.toList(), functions.mode, metadata.metadata)
}
