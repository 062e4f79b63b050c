/*
 * Covers how PlanningModeAgent passes plan approval and user comments into the model's next
 * prompt, and how a run reminds the model of an unapproved plan. Approval and comments are queued
 * on the agent and handed out once by getPromptSuffix. run returns a flow of content that the
 * tests collect with toList. The second test wraps a ScriptedModel to record every prompt sent,
 * then approves through PlanningModeManager. It then checks the queued approval and the cleared
 * ephemeral messages.
 */
package com.google.aiplugin.agents.planning.agent

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.planning.PlanningModeManager
import com.google.aiplugin.agents.planning.editor.MarkdownArtifactCommentingSessionEditor.Comment
import com.google.aiplugin.agents.planning.editor.MarkdownArtifactCommentingSessionEditor.MarkdownArtifactComments
import com.intellij.openapi.project.Project
import java.nio.file.Files
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import llm.ScriptedModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlanningModeAgentTest {
  /**
   * This init block runs before the project property below is initialised, so the system path is
   * set before any project folder is used.
   */
  init {
    // The session's artifact directory goes under the IDE's system folder.
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
  }

  private val project = Project(Files.createTempDirectory("project").toString())
  /**
   * This is the exact sentence the suffix carries after an approval. The second test also starts
   * its user message with it.
   */
  private val approval = "The implementation plan has been approved by the user."

  /**
   * Reads the suffix's single message as text chunks. getPromptSuffix consumes what is queued, so
   * a second call finds nothing.
   */
  private fun suffixTexts(agent: PlanningModeAgent) =
    agent.getPromptSuffix()?.messages?.single()?.chunks?.map { (it as Prompt.TextChunk).text }

  @Test
  fun `approval and comments go into the next prompt once`() = runBlocking {
    val agent = PlanningModeAgent(project, this, "s1")
    assertNull(agent.getPromptSuffix())

    // The approval's own comments come right after the approval sentence and before the comments
    // submitted later.
    agent.onPlanApproved("plan.md", MarkdownArtifactComments(listOf(Comment("Fix step 2\nand step 3", "10-20"))))
    agent.onSubmitComments("plan.md", MarkdownArtifactComments(listOf(Comment("Shorter", "0-5"), Comment("Why?", "7-9"))))

    // Each comment sits between ---- lines with its text range as given, and two comments give two
    // blocks back to back.
    val first = "The user left the following comments on plan.md:\n----\nComment: Fix step 2\nand step 3\nText range: 10-20\n----"
    val second =
      "The user left the following comments on plan.md:\n----\nComment: Shorter\nText range: 0-5\n----\n" +
        "----\nComment: Why?\nText range: 7-9\n----"
    assertEquals(listOf(approval, "$first\n$second"), suffixTexts(agent))
    assertNull(agent.getPromptSuffix())
  }

  @Test
  fun `a run reminds the model of the unapproved plan, and the user's approval ends the reminders`() = runBlocking {
    val agent = PlanningModeAgent(project, this, "s2")
    // The model first answers with a call named nope and then with plain text, so the run makes
    // two model calls.
    val scripted = ScriptedModel(listOf(listOf(ScriptedModel.Call("nope")), listOf(ScriptedModel.Text("ok"))))
    val sent = mutableListOf<Prompt>()
    val model =
      object : Model by scripted {
        // Every prompt the agent sends is recorded, so the reminders can be counted afterwards.
        override fun generateContent(prompt: Prompt, config: GenerationConfig) = scripted.generateContent(prompt, config).also { sent += prompt }
      }
    val context = InvocationContext.create(project, "s2", model)
    // Because the user message begins with the approval sentence, the run reports PlanApproved.
    val prompt = PromptBuilderImpl(project).apply { userMessage { text("$approval Go on.", emptyList()) } }.build()

    val contents = agent.run(context, prompt).toList()

    assertTrue(Content.PlanningModeContent.PlanApproved in contents, "$contents")
    assertTrue(contents.any { it is Content.PlanningModeContent.EphemeralMessage }, "$contents")
    assertTrue(Content.TextContent("ok") in contents, "$contents")
    // Each model call sees one reminder; the history keeps none.
    val reminders = sent.map { p -> p.messages.count { (it.chunks.firstOrNull() as? Prompt.TextChunk)?.text?.startsWith("<system-reminder>") == true } }
    // Two model calls were made, each with exactly one reminder message.
    assertEquals(listOf(1, 1), reminders)

    val manager = PlanningModeManager.getInstance(project)
    // Registering the agent under s2 lets approvePlan queue the approval on it, as the suffix
    // check below shows.
    manager.onAgentStart("s2", agent)
    manager.approvePlan("s2", null)
    assertTrue(manager.isPlanApproved("s2").value)
    assertEquals(listOf(approval), suffixTexts(agent))
    // Approval also clears the ephemeral messages kept for this context.
    assertEquals(emptyList(), EphemeralMessages.getEphemeralMessages(context))
  }

  @Test
  fun `a turn that carries the approval with comments marks the plan approved`() = runBlocking {
    val agent = PlanningModeAgent(project, this, "s3")
    agent.onPlanApproved("plan.md", MarkdownArtifactComments(listOf(Comment("Fix step 2", "10-20"))))
    // The suffix built from an approval with a comment serves directly as the run's prompt.
    val prompt = agent.getPromptSuffix()!!
    val context = InvocationContext.create(project, "s3", ScriptedModel(listOf(listOf(ScriptedModel.Text("ok")))))

    val contents = agent.run(context, prompt).toList()

    // The approval is still recognised when comment text follows it in the same message.
    assertTrue(Content.PlanningModeContent.PlanApproved in contents, "$contents")
  }
}
