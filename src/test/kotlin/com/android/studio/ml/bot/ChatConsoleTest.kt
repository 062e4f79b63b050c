/*
 * Runs a whole chat exchange end to end: a script file drives ScriptedModel to answer with a
 * read_file tool call on a temporary file and then with "Done.", and the ChatConsole in the
 * StudioBot tool window is polled until that reply shows. The test then checks the exchange's
 * query, the tool call's OK status and the file's text coming back as the call's response.
 */
package com.android.studio.ml.bot

import com.google.aiplugin.agents.Response
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llm.ScriptedModel

class ChatConsoleTest {
  @Test
  fun `a user query runs the agent in the tool window and its tool call's response arrives`() = runBlocking {
    val directory = Files.createTempDirectory("chat")
    val file = directory.resolve("A.kt").apply { writeText("class A\n") }
    val script = Files.createTempFile("script", ".txt").apply { writeText("call read_file {\"absolutePath\": \"$file\"}\n---\nDone.") }
    // The script's path goes in the system property that ScriptedModel reads.
    System.setProperty(ScriptedModel.SCRIPT_PROPERTY, script.toString())
    // The application's ChatModelManager is replaced after the property is set, so the manager in
    // use is created with the script already in place.
    ApplicationManager.getApplication().services.replace(ChatModelManager::class.java, ChatModelManager())
    val project = Project(directory.toString())
    val console = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!.component as ChatConsole

    project.service<BotToolWindowService>().sendUserQuery("Read A", "Read A", null)

    val exchange = withTimeout(10_000) {
      // Polls every 50ms, up to the 10s timeout, until the first exchange's last part is the final
      // reply.
      while (console.exchanges.firstOrNull()?.parts?.lastOrNull() != "Done.") delay(50)
      console.exchanges.single()
    }
    assertEquals("Read A", exchange.query)
    // List destructuring throws if fewer than two parts exist; the first must be the tool call and
    // the second its response text.
    val (call, response) = exchange.parts
    assertEquals(Response.ToolExecutionStatus.OK, (call as ChatConsole.ToolCallPart).chunk.value.response?.status)
    assertEquals("OK: class A\n", response)
  }
}
