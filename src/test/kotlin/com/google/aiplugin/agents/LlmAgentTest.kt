/*
 * Runs LlmAgent against a scripted model to check the agent loop. The model's function calls go to
 * tools, and each tool's response is appended to the next prompt. The run ends when the model
 * answers with text or the turn limit is reached. Both the emitted Content and the prompts kept by
 * RecordingModel are inspected. Further tests cover error statuses for bad calls, prompt history
 * across runs with a note about reverted files, and the refusal of prompts that used files while
 * context sharing is off.
 */
package com.google.aiplugin.agents

import com.android.studiobot.agentsdk.agents.RunConfig
import com.android.studiobot.agentsdk.tools.ToolArgument
import com.android.studiobot.agentsdk.tools.ToolDescription
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.prompts.DefaultPromptProvider
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import llm.ScriptedModel
import llm.ScriptedModel.Call
import llm.ScriptedModel.Text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class LlmAgentTest {
  private val project = Project(Files.createTempDirectory("project").toString())

  /**
   * Answers each call with "echo: " plus its text. Its single required string argument is what the
   * prompt's input schema is checked against.
   */
  @ToolDescription(summary = "Repeats a text")
  private class EchoTool : Tool<EchoTool.Args> {
    data class Args(@ToolArgument(description = "The text") val text: String)

    override val name = "echo"

    override fun getRunningDisplayText(args: Args) = "Echoing"

    override fun getCompletedDisplayText(args: Args) = "Echoed"

    override fun createHandler(context: ToolContext, args: Args) =
      object : ToolHandler {
        override suspend fun handle() = Response.success("echo: ${args.text}")
      }
  }

  /** The scripted model, keeping each prompt it is sent. */
  private class RecordingModel(private val model: ScriptedModel) : Model by model {
    /**
     * Prompts are added once the wrapped call returns, and every other member is delegated to the
     * scripted model.
     */
    val prompts = mutableListOf<Prompt>()

    override fun generateContent(prompt: Prompt, config: GenerationConfig) =
      model.generateContent(prompt, config).also { prompts += prompt }
  }

  private fun userPrompt(text: String) = PromptBuilderImpl(project).apply { userMessage { text(text, emptyList()) } }.build()

  /**
   * Casts every chunk to TextChunk, so a prompt with any other chunk throws ClassCastException.
   */
  private fun texts(prompt: Prompt) = prompt.messages.map { m -> m.chunks.joinToString { (it as Prompt.TextChunk).text } }

  @Test
  fun `the tool the model asks for runs and its response goes back to the model`() = runBlocking {
    // There are two scripted turns, a call to echo and then plain text, so the model is prompted
    // exactly twice.
    val model = RecordingModel(ScriptedModel(listOf(listOf(Call("echo", mapOf("text" to "hi"))), listOf(Text("done")))))
    // Only agentTaskId is overridden, so the test can see it carried into the prompt metadata as
    // userPromptId.
    val context = object : InvocationContext by InvocationContext.create(project, "s", model) {
      override val agentTaskId = "t1"
    }

    val contents = LlmAgent(DefaultPromptProvider(), setOf(EchoTool())).run(context, userPrompt("say hi")).toList()

    assertEquals(
      listOf(
        Content.FunctionCall("echo", mapOf("text" to "hi")),
        Content.FunctionCallResponse("echo", "echo: hi", Content.FunctionCallResponse.Status.OK),
        Content.TextContent("done"),
      ),
      contents,
    )
    // The first prompt starts with the system message and ends with the user's text. The second
    // prompt ends with the call and its response.
    val (first, second) = model.prompts
    assertIs<Prompt.SystemMessage>(first.messages.first())
    assertEquals(Prompt.UserMessage(listOf(Prompt.TextChunk("say hi", emptyList()))), first.messages.last())
    assertEquals("t1", first.promptMetadata!!.userPromptId)
    val echo = first.functions.single()
    assertEquals(
      Prompt.InputSchema.Parameters(listOf(Prompt.FunctionParameter("text", "The text", Prompt.FunctionParameterType.String, true))),
      echo.inputSchema,
    )
    assertEquals(
      listOf(Prompt.FunctionCallMessage("echo", mapOf("text" to "hi")), Prompt.FunctionResponseMessage("echo", "echo: hi")),
      second.messages.takeLast(2),
    )
  }

  @Test
  fun `a call of an unknown tool or with wrong arguments gets an error response and the run goes on`() = runBlocking {
    // Both calls come in one turn. "nope" names no tool, and "txt" is not one of echo's arguments.
    val calls = listOf(Call("nope"), Call("echo", mapOf("txt" to "x")))
    val model = RecordingModel(ScriptedModel(listOf(calls, listOf(Text("sorry")))))

    val contents = LlmAgent(tools = setOf(EchoTool())).run(InvocationContext.create(project, "s", model), userPrompt("go")).toList()

    val responses = contents.filterIsInstance<Content.FunctionCallResponse>()
    // The unknown tool gives MALFORMATTED_TOOL_CALL, and the bad argument name gives
    // INVALID_ARGUMENTS with the valid names listed. The model then gets another turn and ends
    // with text.
    assertEquals(
      listOf(Content.FunctionCallResponse.Status.MALFORMATTED_TOOL_CALL, Content.FunctionCallResponse.Status.INVALID_ARGUMENTS),
      responses.map { it.status },
    )
    assertTrue("Valid arguments are: text" in responses[1].response, responses[1].response)
    assertEquals(Content.TextContent("sorry"), contents.last())
  }

  @Test
  fun `a run stops after the turn limit even while the model keeps calling tools`() = runBlocking {
    val call = listOf(Call("echo", mapOf("text" to "again")))
    val model = RecordingModel(ScriptedModel(listOf(call, call, call)))
    // With maxTurns at 2, the third scripted call is never requested, and each of the two turns
    // yields one tool response.
    val context = InvocationContext.create(project, "s", model, RunConfig(maxTurns = 2))

    val contents = LlmAgent(tools = setOf(EchoTool())).run(context, userPrompt("loop")).toList()

    assertEquals(2, model.prompts.size)
    assertEquals(2, contents.count { it is Content.FunctionCallResponse })
  }

  @Test
  fun `with history the next run continues the last prompt, and reverted files are told`() = runBlocking {
    val model = RecordingModel(ScriptedModel(listOf(listOf(Text("a")), listOf(Text("b")))))
    // The files are written to disk because LocalFileSystem.findFileByPath must find them, and
    // mapNotNull would drop any it cannot find.
    val reverted = listOf("A.kt", "B.kt").map { File(project.basePath, it).apply { writeText("") } }
    val context =
      object : InvocationContext by InvocationContext.create(project, "s", model) {
        // Starts empty so the first run gets no revert note. It is set between the two runs.
        var revertedFiles = emptySet<File>()

        override fun getFilesWithRecentlyRevertedChanges() =
          revertedFiles.mapNotNull { LocalFileSystem.getInstance().findFileByPath(it.path) }.toSet()
      }
    // With prompt history on, the second prompt repeats the first run's user and model messages
    // before the new user message.
    val agent = LlmAgent(usePromptHistory = true)

    agent.run(context, userPrompt("one")).toList()
    context.revertedFiles = reverted.toSet()
    agent.run(context, userPrompt("two")).toList()

    // Index 0 is the system message. After "two", the last message is the note listing the
    // reverted paths joined by commas.
    val sent = texts(model.prompts[1])
    assertEquals(listOf("one", "a", "two"), sent.subList(1, 4))
    val note = sent.last()
    assertTrue(note.startsWith("Some of the previous changes made to these files have been rolled back by the user:"), note)
    assertTrue(reverted.joinToString(", ") { it.path } in note, note)
  }

  @Test
  fun `a prompt that used files is refused while context sharing is off`() {
    val model = RecordingModel(ScriptedModel(listOf(listOf(Text("never")))))
    // The provider builds a user message that carries a file path, which is what makes the
    // context-sharing check fail.
    val provider =
      object : PromptProvider {
        override suspend fun prompt(context: InvocationContext) =
          PromptBuilderImpl(project).apply { userMessage { text("see A.kt", listOf("/p/A.kt")) } }.build()
      }
    val e =
      assertFailsWith<IllegalStateException> {
        // run is not collected here, so the error comes from run itself, before any model call,
        // and no prompt is recorded.
        runBlocking { LlmAgent(provider).run(InvocationContext.create(project, "s", model), userPrompt("go")) }
      }
    assertTrue(e.message!!.startsWith("User has not enabled context sharing."))
    assertTrue(model.prompts.isEmpty())
  }
}
