/*
 * Exercises BotToolWindowService in a project on a temporary directory. Each request method is
 * checked by the value it publishes on one of the service's flows, and where it matters by which
 * tab of the StudioBot tool window ends up selected. A Chat tab is added and selected first, so a
 * switch to the Agent tab shows up. After each test the project's coroutine scope is cancelled.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.util.getCoroutineScope
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class BotToolWindowServiceImplTest {
  private val project = Project(Files.createTempDirectory("chat").toString())
  private val service = project.service<BotToolWindowService>()
  // The plug-in's factory adds the "Agent" tab; a "Chat" tab is selected.
  private val contents = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!.contentManager.apply {
    Content("Chat").also { addContent(it); setSelectedContent(it, false) }
  }

  /**
   * An agent whose run yields an empty flow, so a request can name an agent without anything being
   * produced.
   */
  private val agent = object : Agent {
    override suspend fun run(context: InvocationContext, prompt: Prompt) = emptyFlow<com.android.tools.idea.studiobot.Content>()
  }

  @Test
  fun `stages a query for a collector and switches to agent mode`() = runBlocking {
    // UNDISPATCHED runs the collector up to its first suspension at once, so it is already waiting
    // on stageQueryRequests before the query is staged below.
    val staged = async(start = CoroutineStart.UNDISPATCHED) { service.stageQueryRequests.first() }
    service.stageQueryInToolWindow("\n    a\n      b\n", emptyList())
    // The expected text shows the query trimmed of its blank first and last lines and of the
    // indent its lines share: four spaces come off both, leaving "a" and "b" indented by two.
    assertEquals(StageQueryRequest("a\n  b", emptyList()), withTimeout(5000) { staged.await() })
    assertEquals("Agent", contents.selectedContent?.displayName)
  }

  /** Stops the tool window content's runs, which use the application's chat model. */
  @AfterTest
  fun close() = getCoroutineScope(project).cancel()

  @Test
  fun `keeps the latest user query for a later collector`() = runBlocking {
    // Sent before anything collects, yet first() below still gets it, so the flow holds the latest
    // request for a later collector.
    service.sendUserQuery("q", "shown", null)
    assertEquals(SendUserQueryRequest("q", "shown", null), withTimeout(5000) { service.sendUserQueryRequest.first() })
  }

  @Test
  fun `keeps the latest agent run for a later collector`() = runBlocking {
    service.runAgent(agent, "run", emptyList())
    // With no prompt given, the request carries a null initial prompt and runs on the current
    // session.
    assertEquals(
      AgentRequest(agent, "run", null, emptyList(), AgentRunOption.OnCurrentSession),
      withTimeout(5000) { service.agentRequests.first() },
    )
    assertEquals("Agent", contents.selectedContent?.displayName)
  }

  @Test
  fun `runs a prompt as an agent in a session of its own`() = runBlocking {
    val prompt = Prompt(emptyList(), promptMetadata = Prompt.PromptMetadata(project, "id"))
    val config = GenerationConfig()
    service.sendQuery(prompt, "shown", config, true)
    val request = withTimeout(5000) { service.agentRequests.first() }
    assertIs<LlmAgent>(request.agent)
    assertSame(prompt, request.initialPrompt)
    // sendQuery wraps the prompt in an LlmAgent and pins the run to a session of its own, with
    // null here, unlike runAgent's OnCurrentSession.
    assertEquals(AgentRunOption.PinnedToSession(null), request.agentRunOption)
    // Display message, config and markdown flag are compared as one list so a single assertion
    // covers all three passing through unchanged.
    assertEquals(listOf("shown", config, true), listOf(request.displayMessage, request.config, request.isMarkdown))
  }
}
