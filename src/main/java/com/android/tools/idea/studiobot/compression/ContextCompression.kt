/*
 * Shrinks a chat prompt that nears the model's input token limit by replacing older conversation
 * turns with a summary written by the model. compressIfNecessary estimates the prompt's tokens,
 * asks shouldCompress whether to act, and calls compressPrompt. compressPrompt moves system,
 * memory and rule messages to the front, picks a split point in the rest of the history,
 * summarizes the part before it through summarizeRecursive and callSummarizer, and rebuilds the
 * prompt around the summary. Histories too large for one summarizer call are halved recursively,
 * and a single oversize message is cut to a token budget. Failures during compression are logged
 * and the original prompt is kept.
 */
package com.android.tools.idea.studiobot.compression

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.UseCase
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException

/**
 * Open, with protected open estimators, so a subclass can replace how prompts, messages and chunks
 * are counted while the splitting and summarizing logic stays the same.
 */
open class ContextCompression {

  /**
   * Decides in a fixed order: forcing wins over everything, then the automatic setting, then the
   * small-model cutoff, then the absolute threshold, and finally the percentage threshold.
   */
  private fun shouldCompress(
    settings: ContextCompressionSettings,
    forceCompression: Boolean,
    currentTokenCount: Long,
    tokenLimit: Long,
  ): Boolean {
    if (forceCompression) {
      return true
    }
    if (!settings.automatic) {
      return false
    }
    // Models with a token limit of 16K or less are never compressed automatically.
    if (tokenLimit <= 16384L) {
      return false
    }

    // The absolute threshold applies only when it is positive. For example, with a limit of 131072
    // and an absolute threshold of 100000, a prompt of 110000 tokens compresses here without the
    // percentage check.
    val absoluteThreshold = settings.getAbsoluteThresholdCount(tokenLimit)
    if (absoluteThreshold > 0 && currentTokenCount > absoluteThreshold) {
      return true
    }

    val thresholdByPercentage = settings.getThresholdByPercentage(tokenLimit)
    return currentTokenCount > thresholdByPercentage
  }

  /**
   * Compress the context if necessary based on the provided settings and conditions.
   */
  suspend fun compressIfNecessary(
    project: Project,
    settings: ContextCompressionSettings,
    model: Model,
    prompt: Prompt,
    summaryRecorder: ContextCompressionRecorder,
    forceCompression: Boolean,
  ): CompressionResult {
    // A stored token count of 0 is treated as unknown, so the prompt is estimated instead of being
    // judged as empty.
    val currentTokenCount = prompt.tokens.takeIf { it != 0L } ?: estimateTokenCount(prompt, model)
    val tokenLimit = getTokenLimit(model)

    if (!shouldCompress(settings, forceCompression, currentTokenCount, tokenLimit)) {
      // Skipping returns the original prompt in both prompt positions, no compressed prompt, no
      // summary and a new count of 0.
      return CompressionResult(prompt, prompt, null, currentTokenCount, 0, null)
    }
    
    // Cancellation is rethrown so coroutine cancellation still propagates, while every other
    // Throwable, including the IllegalStateException from checkContextSharing, is logged and
    // turned into null.
    val compressionResult = try {
      compressPrompt(settings, project, prompt, model, summaryRecorder)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (t: Throwable) {
      Logger.getInstance(ContextCompression::class.java).warn("Couldn't compress the context: ${t.localizedMessage}", t)
      null
    }?.let { (compressedPrompt, summary) ->
      val newTokenCount = estimateTokenCount(compressedPrompt, model)
      // Stores the estimate on the compressed prompt, so a later compressIfNecessary call on it
      // reads the count instead of estimating again.
      compressedPrompt.tokens = newTokenCount
      // The compressed prompt takes the place of the original only if it is strictly smaller.
      // Otherwise the original leads the result, while the compressed prompt, its count and the
      // summary are still reported.
      if (newTokenCount < currentTokenCount) {
        CompressionResult(compressedPrompt, prompt, compressedPrompt, currentTokenCount, newTokenCount, summary)
      } else {
        CompressionResult(prompt, prompt, compressedPrompt, currentTokenCount, newTokenCount, summary)
      }
    } ?: return CompressionResult(prompt, prompt, null, currentTokenCount, 0, null)
    Logger.getInstance(ContextCompression::class.java).info(compressionResult.toString())
    return compressionResult
  }

  protected open fun estimateTokenCount(
    prompt: Prompt,
    model: Model,
    includeThoughts: Boolean = true
  ): Long {
    // Thoughts are counted by default. The summarizer budget calls pass includeThoughts = false
    // because callSummarizer strips thought chunks.
    return TokenEstimator.estimatePromptTokens(prompt, model.config(), includeThoughts)
  }

  protected open fun estimateMessageTokenCount(
    message: Prompt.Message,
    model: Model,
    includeThoughts: Boolean = true
  ): Long {
    return TokenEstimator.estimateMessageTokens(message, model.config(), includeThoughts)
  }

  protected open fun estimateChunkTokenCount(
    chunk: Prompt.Chunk,
    model: Model,
    includeThoughts: Boolean = true
  ): Long {
    return TokenEstimator.estimateChunkTokens(chunk, model.config(), includeThoughts)
  }

  /**
   * Returns null whenever there is nothing worth compressing or summarizing fails.
   * compressIfNecessary treats that null the same as skipping.
   */
  private suspend fun compressPrompt(
    settings: ContextCompressionSettings,
    project: Project,
    prompt: Prompt,
    model: Model,
    summaryRecorder: ContextCompressionRecorder,
  ): Pair<Prompt, String>? {
    // 1. Identify history
    val messages = prompt.messages
    if (messages.isEmpty()) return null

    // Leading messages are pulled out wherever they sit in the list and are re-added unchanged at
    // the top of the rebuilt prompt, so they are never summarized.
    val (startMessages, chatMessagesHistory) =
      messages.partition { it is Prompt.SystemMessage || it is Prompt.MemoryMessage || it is Prompt.RuleMessage }

    if (chatMessagesHistory.isEmpty()) return null

    // 2. Split History
    val splitPoint = findCompressSplitPoint(
      chatMessagesHistory,
      1.0 - settings.compressionPreserveThreshold / 100.0,
      model,
    )

    // A split point of 0 means either no valid boundary exists or the preserve threshold is at
    // least 100, so nothing would be compressed.
    if (splitPoint <= 0) return null

    val historyToCompress = chatMessagesHistory.subList(0, splitPoint)
    // This is empty when the split point is the end of the history, so only the summary follows
    // the leading messages.
    val historyToKeep = chatMessagesHistory.subList(splitPoint, chatMessagesHistory.size)

    if (historyToCompress.isEmpty()) {
      return null
    }

    // 3. Summarize
    val summary = try {
      val tokenLimit = getTokenLimit(model)
      summarizeRecursive(project, model, historyToCompress, settings, tokenLimit)
        .takeUnless { it.isNullOrBlank() } ?: return null
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      Logger.getInstance(ContextCompression::class.java).warn("Failed to compress chat history", e)
      return null
    }

    // Null when the whole history was compressed, so the recorder sees that no message followed
    // the summary.
    val firstKeptMessage = if (splitPoint < chatMessagesHistory.size) {
      chatMessagesHistory[splitPoint]
    }
    else {
      null
    }
    summaryRecorder.recordSummary(summary, historyToCompress, firstKeptMessage)

    // 4. Rebuild Prompt
    val promptBuilder = PromptBuilderImpl(project)

    // Rebuilding keeps thought chunks, so kept messages still carry their reasoning and
    // signatures.
    startMessages.forEach { addMessageToBuilder(promptBuilder, it, true) }

    // Add summary of the compressed history and its acknowledgement.
    promptBuilder.userMessage { text(summary, emptyList()) }
    // The fixed acknowledgement puts a model turn after the summary's user turn, before the kept
    // history resumes.
    promptBuilder.modelMessage { text("Got it. Thanks for the additional context!", emptyList()) }

    // Add latest messages (kept history)
    historyToKeep.forEach { addMessageToBuilder(promptBuilder, it, true) }

    // Add metadata and function declarations
    val promptMetadata = prompt.promptMetadata
    if (promptMetadata != null) {
      promptBuilder.metadata { metadata(promptMetadata) }
    }

    // Function declarations and the calling mode are always copied, even if the prompt declares
    // none.
    promptBuilder.functions {
      mode = prompt.functionCallingMode
      functions(prompt.functions)
    }

    val compressedPrompt = promptBuilder.build()
    // Throws if the rebuilt prompt references files while sharing is disabled. compressIfNecessary
    // catches this and keeps the original prompt.
    checkContextSharing(project, compressedPrompt)
    return compressedPrompt to summary
  }

  /**
   * Returns null when the summarizer produced only blank text. If the history is over budget it is
   * split in half, each half is summarized, and the two summaries are merged by one more
   * summarizer call.
   */
  private suspend fun summarizeRecursive(
    project: Project,
    model: Model,
    messages: List<Prompt.Message>,
    settings: ContextCompressionSettings,
    tokenLimit: Long,
  ): String? {
    // Heuristic for max length of history to summarize to avoid overflow.
    // Leave room for system prompt and generation.
    // Custom instructions replace the structured snapshot prompt, and then no trigger message is
    // sent.
    val compressionPrompt = settings.customInstructions?.let(::getCustomCompressionPrompt) ?: getCompressionPrompt()
    // The text matches the trigger message callSummarizer sends, so the overhead estimate counts
    // it.
    val compressionTrigger = "First, reason in your scratchpad. Then, generate the <state_snapshot>."

    val addTrigger = settings.customInstructions == null
    var overhead = TokenEstimator.estimateTextTokens(compressionPrompt)
    if (addTrigger) {
      overhead += TokenEstimator.estimateTextTokens(compressionTrigger)
    }
    // Keeps 15% of the limit free for generation, minus the instruction overhead. For example, a
    // limit of 100000 with 2000 tokens of overhead leaves 83000 tokens for history.
    val maxSummaryInputTokens = (tokenLimit * 0.85).toLong() - overhead

    var totalTokens = 0L
    messages.forEach { totalTokens += estimateMessageTokenCount(it, model, includeThoughts = false) }

    // Thinking is enabled for the summary request. The reasoning is dropped anyway, because
    // callSummarizer keeps only text content.
    val generationConfig = GenerationConfig(thinkingConfig = ThinkingConfig(true), useCase = UseCase.AGENT_MODE)

    if (totalTokens <= maxSummaryInputTokens) {
      return callSummarizer(project, model, messages, compressionPrompt, generationConfig, addTrigger)
    }

    // If too large
    if (messages.size > 1) {
      // For 5 messages, mid is 2, so the halves hold 2 and 3 messages. Each half recurses until it
      // fits or is down to one message.
      val mid = messages.size / 2
      val part1 = summarizeRecursive(project, model, messages.subList(0, mid), settings, tokenLimit)
      val part2 = summarizeRecursive(project, model, messages.subList(mid, messages.size), settings, tokenLimit)

      // If one half yields no summary, the other half's summary is returned directly, with no
      // merge call.
      if (part1 == null) return part2
      if (part2 == null) return part1

      // The two partial summaries go back through the summarizer as a short user, model, user
      // exchange to produce one combined summary.
      return listOf(
        Prompt.UserMessage(listOf(Prompt.TextChunk(part1, emptyList()))),
        Prompt.ModelMessage(listOf(Prompt.TextChunk("Acknowledged first part. Please provide the second part.", emptyList()))),
        Prompt.UserMessage(listOf(Prompt.TextChunk(part2, emptyList()))),
      ).let { mergeMessages ->
        callSummarizer(project, model, mergeMessages, compressionPrompt, generationConfig, addTrigger)
      }
    }
    else {
      // Single message too large. Truncate it.
      val truncatedMsg = truncateMessage(messages[0], maxSummaryInputTokens, model)
      // The single message is cut to the whole input budget before being summarized.
      return callSummarizer(project, model, listOf(truncatedMsg), compressionPrompt, generationConfig, addTrigger)
    }
  }

  private suspend fun callSummarizer(
    project: Project,
    model: Model,
    messages: List<Prompt.Message>,
    compressionPrompt: String,
    generationConfig: GenerationConfig,
    addTrigger: Boolean,
  ): String? {
    // The compression instructions become the only system message, followed by the history with
    // thought chunks removed.
    val promptBuilder = PromptBuilderImpl(project)
    promptBuilder.systemMessage {
      text(compressionPrompt, emptyList())
    }

    // Add messages as is
    messages.forEach { addMessageToBuilder(promptBuilder, it, false) }

    if (addTrigger) {
      promptBuilder.userMessage {
        text("First, reason in your scratchpad. Then, generate the <state_snapshot>.", emptyList())
      }
    }

    val summaryPrompt = promptBuilder.build()
    checkContextSharing(project, summaryPrompt)
    var summary = ""
    // The streamed response is concatenated from its text parts only. Any other content type is
    // ignored.
    model.generateContent(summaryPrompt, generationConfig
    ).collect {
      if (it is Content.TextContent) {
        summary += it.text
      }
    }
    // A blank result becomes null, which summarizeRecursive and compressPrompt read as a failed
    // summary.
    return summary.takeUnless { it.isBlank() }
  }

  /** Fails if [prompt] uses any files as context while the user has not enabled context sharing. */
  private fun checkContextSharing(project: Project, prompt: Prompt) {
    // A prompt counts as using files if any chunk lists files it used, or if a context message has
    // a file attached by the user.
    val usedAnyFiles = prompt.messages.any { message ->
      message.chunks.any { it.filesUsed.isNotEmpty() } ||
        (message is Prompt.ContextMessage && message.files.any { it.attachedByUser })
    }
    // check throws IllegalStateException with this message when files are used and sharing is not
    // allowed.
    check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }
  }

  /**
   * Returns the message unchanged when it already fits. Otherwise it keeps whole chunks in order
   * until one overflows, partially keeps that chunk only if more than 10 tokens remain, and drops
   * everything after it.
   */
  private fun truncateMessage(message: Prompt.Message, maxTokens: Long, model: Model): Prompt.Message {
    val totalTokens = estimateMessageTokenCount(message, model, includeThoughts = false)
    if (totalTokens <= maxTokens) return message

    if (message is Prompt.FunctionResponseMessage) {
      val nameTokens = TokenEstimator.estimateTextTokens(message.name)
      // The name is kept whole and only the response text is cut. For example, a budget of 500
      // with a 5-token name leaves 495 for the response, and never less than 0.
      val responseBudget = maxOf(0L, maxTokens - nameTokens)
      return message.copy(response = truncateText(message.response, responseBudget))
    }

    var currentTokens = 0L

    val newChunks = mutableListOf<Prompt.Chunk>()

    for (chunk in message.chunks) {
      val tokens = estimateChunkTokenCount(chunk, model, includeThoughts = false)
      if (currentTokens + tokens <= maxTokens) {
        newChunks.add(chunk)
        currentTokens += tokens
      } else {
        // Try to truncate this chunk
        val remaining = maxTokens - currentTokens
        // With 10 or fewer tokens left, the overflowing chunk is dropped rather than cut. Only
        // text and code chunks can be cut, so blobs and thoughts are dropped here.
        if (remaining > 10) {
           val truncatedChunk = when(chunk) {
             is Prompt.TextChunk -> chunk.copy(text = truncateText(chunk.text, remaining))
             is Prompt.CodeChunk -> chunk.copy(text = truncateText(chunk.text, remaining))
             else -> null
           }
           if (truncatedChunk != null) newChunks.add(truncatedChunk)
        }
        // Returns as soon as one chunk overflows, so files of a context message are only reached
        // when every chunk fits.
        return createTruncatedMessage(message, newChunks, emptyList())
      }
    }

    if (message is Prompt.ContextMessage) {
       val newFiles = mutableListOf<Prompt.ContextFile>()
       for (file in message.files) {
         // A file with no text counts as zero tokens and is kept.
         val fileTokens = TokenEstimator.estimateTextTokens(file.fileText ?: "")
         if (currentTokens + fileTokens <= maxTokens) {
           newFiles.add(file)
           currentTokens += fileTokens
         } else {
           val remaining = maxTokens - currentTokens
           // The same 10-token floor as for chunks. After the first file that does not fit, the
           // loop stops, so later files are dropped.
           if (remaining > 10) {
             newFiles.add(file.copy(fileText = truncateText(file.fileText ?: "", remaining)))
           }
           break
         }
       }
       return message.copy(chunks = newChunks, files = newFiles)
    }

    return createTruncatedMessage(message, newChunks, emptyList())
  }

  /**
   * The files argument is applied only to context messages. Function call messages and any other
   * type fall to the last branch and are returned unchanged.
   */
  private fun createTruncatedMessage(message: Prompt.Message, chunks: List<Prompt.Chunk>, files: List<Prompt.ContextFile>): Prompt.Message {
    return when(message) {
      is Prompt.UserMessage -> message.copy(chunks = chunks)
      is Prompt.ModelMessage -> message.copy(chunks = chunks)
      is Prompt.SystemMessage -> message.copy(chunks = chunks)
      is Prompt.MemoryMessage -> message.copy(chunks = chunks)
      is Prompt.RuleMessage -> message.copy(chunks = chunks)
      is Prompt.ContextMessage -> message.copy(chunks = chunks, files = files)
      is Prompt.FunctionResponseMessage -> message // Should have been handled above, but safe fallback
      else -> message // Fallback
    }
  }

  private fun truncateText(text: String, targetTokens: Long): String {
    return TokenEstimator.truncateText(text, targetTokens)
  }

  /**
   * Finds the first safe split index at which the messages before it reach the given fraction of all tokens,
   * or the last safe split index if none does.
   */
  private fun findCompressSplitPoint(
    messages: List<Prompt.Message>,
    fraction: Double,
    model: Model
  ): Int {
    // A fraction of 1.0 or more compresses the whole history without checking boundaries. This
    // happens when the preserve threshold is 0 or negative.
    if (fraction >= 1.0) return messages.size
    if (fraction <= 0.0) return 0

    // Each message is estimated once, and the totals are reused for the target and for the running
    // sum.
    val tokenCounts = messages.map { estimateMessageTokenCount(it, model) }
    val totalTokenCount = tokenCounts.sum()
    val targetTokenCount = totalTokenCount * fraction

    var lastSplitPoint = 0
    var cumulativeTokenCount = 0L

    for (i in messages.indices) {
      cumulativeTokenCount += tokenCounts[i]

      // A boundary is valid before a user or context message. Example: in [user 100, model 200,
      // user 300, model 400] the boundaries fall after the model at index 1 and at the end.
      val isSplitPoint = if (i + 1 < messages.size) {
        val next = messages[i + 1]
        val isNextUser = next is Prompt.UserMessage || next is Prompt.ContextMessage
        // Never split directly after a function call.
        val isNotAfterFunctionCall = messages[i] !is Prompt.FunctionCallMessage
        isNextUser && isNotAfterFunctionCall
      } else {
        // The last message of the history is a valid split point (keep nothing, compress all)
        // if it is a model message or a function response.
        messages[i] is Prompt.ModelMessage || messages[i] is Prompt.FunctionResponseMessage
      }

      if (isSplitPoint) {
        if (cumulativeTokenCount >= targetTokenCount) {
          // Returns the count of messages to compress, which is the index where the kept history
          // starts.
          return i + 1
        }
        lastSplitPoint = i + 1
      }
    }

    // If no valid boundary reaches the target, the last valid one is used. If there is none at
    // all, 0 tells compressPrompt to give up.
    return lastSplitPoint
  }

  /**
   * Function call and response messages are passed through whole. includeThoughts only affects
   * chunk lists.
   */
  private fun addMessageToBuilder(builder: PromptBuilder, message: Prompt.Message, includeThoughts: Boolean) {
    when (message) {
      is Prompt.SystemMessage -> builder.systemMessage { addChunks(this, message.chunks, includeThoughts) }
      is Prompt.UserMessage -> builder.userMessage { addChunks(this, message.chunks, includeThoughts) }
      is Prompt.ModelMessage -> builder.modelMessage { addChunks(this, message.chunks, includeThoughts) }
      is Prompt.MemoryMessage -> builder.memoryMessage { addChunks(this, message.chunks, includeThoughts) }
      is Prompt.FunctionCallMessage -> builder.functionCall(message.name, message.args, message.thoughtSignature, message.source)
      is Prompt.FunctionResponseMessage -> builder.functionResponse(message.name, message.response, message.source)
      is Prompt.ContextMessage -> builder.context {
        addChunks(this, message.chunks, includeThoughts)
        files(message.files)
        remoteContexts(message.remoteContexts)
      }
      is Prompt.RuleMessage -> builder.ruleMessage { addChunks(this, message.chunks, includeThoughts) }
    }
  }

  /**
   * Thought chunks are the only chunks includeThoughts can remove. Text, code and blob chunks keep
   * their files, signatures and sources.
   */
  private fun addChunks(builder: PromptBuilder.MessageBuilder, chunks: List<Prompt.Chunk>, includeThoughts: Boolean) {
    for (chunk in chunks) {
      when (chunk) {
        is Prompt.TextChunk -> builder.text(chunk.text, chunk.filesUsed, chunk.thoughtSignature, chunk.source)
        is Prompt.CodeChunk -> builder.code(chunk.text, chunk.language, chunk.filesUsed, chunk.thoughtSignature, chunk.source)
        is Prompt.BlobChunk -> builder.blob(chunk.data, chunk.mimeType, chunk.filesUsed, chunk.extraData ?: emptyMap(), chunk.source)
        is Prompt.ThoughtChunk -> if (includeThoughts) {
          builder.thought(chunk.thought, chunk.thoughtSignature, chunk.providerClass, chunk.modelId, chunk.extraParts)
        }
      }
    }
  }

  /**
   * The instructions are appended right after the closing colon of the fixed text, with
   * surrounding whitespace trimmed and no separator added.
   */
  private fun getCustomCompressionPrompt(instructions: String) = """
    You are the component that summarizes internal chat history. The user has asked for the long history
    to be summarized, with a particular goal in mind.

    You should distill the entire history into a concise summary of the conversation, with a particular
    focus, as described below. Review the goal, agent's actions, tool outputs, file modifications,
    and any unresolved questions. Identify every piece of information that is essential for future actions.
    The summary will typically be used in a new, empty conversation to solve a sub problem, so
    include the details needed for that.

    Here are the specific instructions provided for the summary:
  """.trimIndent() + instructions.trim()

  /**
   * Used whenever no custom instructions are set. It is then paired with the trigger message
   * asking for the scratchpad and the snapshot.
   */
  private fun getCompressionPrompt(): String {
    return """You are the component that summarizes internal chat history into a given structure.

When the conversation history grows too large, you will be invoked to distill the entire history into a concise, structured XML snapshot. This snapshot is CRITICAL, as it will become the agent's *only* memory of the past. The agent will resume its work based solely on this snapshot. All crucial details, plans, errors, and user directives MUST be preserved.

First, you will think through the entire history in a private <scratchpad>. Review the user's overall goal, the agent's actions, tool outputs, file modifications, and any unresolved questions. Identify every piece of information that is essential for future actions.

After your reasoning is complete, generate the final <state_snapshot> XML object. Be incredibly dense with information. Omit any irrelevant conversational filler.

The structure MUST be as follows:

<state_snapshot>
    <overall_goal>
        <!-- A single, concise sentence describing the user's high-level objective. -->
        <!-- Example: "Refactor the authentication service to use a new JWT library." -->
    </overall_goal>

    <key_knowledge>
        <!-- Crucial facts, conventions, and constraints the agent must remember based on the conversation history and interaction with the user. Use bullet points. -->
        <!-- Example:
         - Build Command: `npm run build`
         - Testing: Tests are run with `npm test`. Test files must end in `.test.ts`.
         - API Endpoint: The primary API endpoint is `https://api.example.com/v2`.

        -->
    </key_knowledge>

    <file_system_state>
        <!-- List files that have been created, read, modified, or deleted. Note their status and critical learnings. -->
        <!-- Example:
         - CWD: `/home/user/project/src`
         - READ: `package.json` - Confirmed 'axios' is a dependency.
         - MODIFIED: `services/auth.ts` - Replaced 'jsonwebtoken' with 'jose'.
         - CREATED: `tests/new-feature.test.ts` - Initial test structure for the new feature.
        -->
    </file_system_state>

    <recent_actions>
        <!-- A summary of the last few significant agent actions and their outcomes. Focus on facts. -->
        <!-- Example:
         - Ran `grep 'old_function'` which returned 3 results in 2 files.
         - Ran `npm run test`, which failed due to a snapshot mismatch in `UserProfile.test.ts`.
         - Ran `ls -F static/` and discovered image assets are stored as `.webp`.
        -->
    </recent_actions>

    <current_plan>
        <!-- The agent's step-by-step plan. Mark completed steps. -->
        <!-- Example:
         1. [DONE] Identify all files using the deprecated 'UserAPI'.
         2. [IN PROGRESS] Refactor `src/components/UserProfile.tsx` to use the new 'ProfileAPI'.
         3. [TODO] Refactor the remaining files.
         4. [TODO] Update tests to reflect the API change.
        -->
    </current_plan>
</state_snapshot>"""
  }

  companion object {
    /**
     * The result feeds both the compression decision and the summarizer's input budget, so the
     * override below changes when compression starts and how much history fits in one summarizer
     * call.
     */
    fun getTokenLimit(model: Model): Long {
      val limit = model.config().inputTokenLimit
      // An AidaModel reporting a 16K limit is treated as having a 128K limit.
      if (limit == 16384 && model.javaClass.simpleName == "AidaModel") {
        return 131072L
      }
      return limit.toLong()
    }
  }
}
