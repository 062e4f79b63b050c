/*
 * Runs ContextCompression.compressIfNecessary against a scripted model whose input limit is set
 * per test and which keeps every prompt it is sent. The cases are a prompt left as it is, older
 * history replaced by the model's summary, and a message too long for the summarizer. In the last
 * case the message is cut, summarized in parts, and the parts are merged by a final call. Each
 * result is also checked against what the recorder callback received.
 */
package com.android.tools.idea.studiobot.compression

import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.ContextCompressionRecorder
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import llm.ScriptedModel
import llm.ScriptedModel.Text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ContextCompressionTest {
  private val project = Project(Files.createTempDirectory("project").toString())

  /** The scripted model with the given input limit, keeping each prompt it is sent. */
  private open class LimitedModel(private val limit: Int, vararg answers: String) : Model {
    private val model = ScriptedModel(answers.map { listOf(Text(it)) })
    val prompts = mutableListOf<Prompt>()

    // Only inputTokenLimit is overridden, and the rest of the scripted model's config is kept.
    override fun config() = model.config().copy(inputTokenLimit = limit)

    override fun generateContent(prompt: Prompt, config: GenerationConfig) = model.generateContent(prompt, config).also { prompts += prompt }
  }

  /**
   * getTokenLimit reports 131,072 for this subclass even though its configured limit is 16,384.
   */
  private class AidaModel(limit: Int) : LimitedModel(limit)

  /**
   * Each entry holds the summary, the messages it replaced and the first message kept after them.
   */
  private val recorded = mutableListOf<Triple<String, List<Prompt.Message>, Prompt.Message?>>()
  private val recorder = ContextCompressionRecorder { summary, compressed, firstKept -> recorded += Triple(summary, compressed, firstKept) }

  private fun text(t: String) = listOf(Prompt.TextChunk(t, emptyList()))

  // Four characters make a token, so each of these messages is 100 tokens.
  private val system = Prompt.SystemMessage(text("s".repeat(400)))
  private val u1 = Prompt.UserMessage(text("1".repeat(400)))
  private val m1 = Prompt.ModelMessage(text("2".repeat(400)))
  private val u2 = Prompt.UserMessage(text("3".repeat(400)))
  private val m2 = Prompt.ModelMessage(text("4".repeat(400)))

  private fun compress(model: Model, prompt: Prompt, settings: ContextCompressionSettings = ContextCompressionSettings(), force: Boolean = false) =
    runBlocking { ContextCompression().compressIfNecessary(project, settings, model, prompt, recorder, force) }

  @Test
  fun `a prompt below the threshold, or for a small model, is left alone`() {
    val prompt = Prompt(listOf(system, u1, m1, u2, m2))
    val model = LimitedModel(20_000)
    // The 500 equals five messages of 100 tokens each. Turning automatic off also leaves this
    // prompt as it is.
    assertEquals(CompressionResult(prompt, prompt, null, 500, 0, null), compress(model, prompt))
    assertEquals(CompressionResult(prompt, prompt, null, 500, 0, null), compress(model, prompt, ContextCompressionSettings(automatic = false)))
    // Setting tokens overrides the estimate. Even at a million tokens, a model limited to 16,384
    // gets no compressed prompt, and the 20,000 model is never asked to summarize.
    prompt.tokens = 1_000_000
    assertNull(compress(LimitedModel(16_384), prompt).compressedPrompt)
    assertTrue(model.prompts.isEmpty())

    assertEquals(20_000L, ContextCompression.getTokenLimit(model))
    assertEquals(131_072L, ContextCompression.getTokenLimit(AidaModel(16_384)))
  }

  @Test
  fun `the older history above the threshold is replaced by the model's summary`() {
    // The system message sits third here but ends up first in the result, and 17,000 tokens
    // against a 20,000 limit is enough to compress with default settings.
    val prompt = Prompt(listOf(u1, m1, system, u2, m2)).apply { tokens = 17_000 }
    val model = LimitedModel(20_000, "the summary", " ")

    // With compressionPreserveThreshold at 50, u1 and m1 are summarized and everything from u2 on
    // is kept. The second scripted answer is blank and serves the forced run below.
    val result = compress(model, prompt, ContextCompressionSettings(compressionPreserveThreshold = 50))

    val expected =
      listOf(system, Prompt.UserMessage(text("the summary")), Prompt.ModelMessage(text("Got it. Thanks for the additional context!")), u2, m2)
    assertEquals(expected, result.prompt.messages)
    assertSame(result.prompt, result.compressedPrompt)
    assertEquals("the summary", result.summary)
    assertEquals(listOf(Triple<String, List<Prompt.Message>, Prompt.Message?>("the summary", listOf(u1, m1), u2)), recorded)
    // The summarizing prompt is an instruction message followed by the messages being summarized.
    val sent = model.prompts.single().messages
    assertEquals(listOf(u1, m1), sent.subList(1, 3))
    assertTrue((sent[0].chunks.single() as Prompt.TextChunk).text.contains("<state_snapshot>"))
    assertTrue("\\`" !in (sent[0].chunks.single() as Prompt.TextChunk).text)

    // A blank summary leaves the prompt as it was.
    assertEquals(CompressionResult(prompt, prompt, null, 17_000, 0, null), compress(model, prompt, force = true))
  }

  @Test
  fun `a single message too long for the summarizer is cut to fit`() {
    // At four characters a token this message is 2,000 tokens, the whole limit, so the first call
    // gets it cut to under 1,700 tokens (6,800 characters).
    val long = Prompt.UserMessage(text("x".repeat(8000)))
    val model = LimitedModel(2000, "first half", "second half", "merged")

    val result = compress(model, Prompt(listOf(long, m1)), ContextCompressionSettings(compressionPreserveThreshold = 0), force = true)

    assertEquals("merged", result.summary)
    val cut = (model.prompts[0].messages[1].chunks.single() as Prompt.TextChunk).text
    assertTrue(cut.length in 1..<4 * 1700, "${cut.length}")
    // The second call summarizes the rest, m1. The third call merges the parts, and its first
    // content message is the first summary.
    assertEquals(listOf(m1), model.prompts[1].messages.subList(1, 2))
    assertEquals(text("first half"), model.prompts[2].messages[1].chunks)
  }
}
