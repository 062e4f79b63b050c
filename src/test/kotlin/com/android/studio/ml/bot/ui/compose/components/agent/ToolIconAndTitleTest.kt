/*
 * Tests the header text that ToolIconAndTitle and getToolDisplayText build for a tool call: the
 * tool's running text while there is no response, its completed text on success, and a text
 * starting with Failed on an error response. FileTool builds both texts from its argument and is
 * never run; its running text can be changed, so the capitalisation of the failed text can be
 * checked.
 */
package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.tools.ToolContext
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class ToolIconAndTitleTest {
  @get:Rule val rule = createComposeRule()

  /** Reads a file; its texts are built from the path it is given. */
  private class FileTool(private val running: String = "Read file") : Tool<String> {
    override val name = "read_file"
    override val icon: ToolIcon = BasicToolIcon.READ
    override fun getRunningDisplayText(args: String) = "$running $args"
    override fun getCompletedDisplayText(args: String) = "Read $args"
    override fun createHandler(context: ToolContext, args: String): ToolHandler = error("not run here")
  }

  private val ok = Response("done", ToolExecutionStatus.OK)
  /**
   * The ERR_FILE_NOT_FOUND error response is what turns the header into its failed form.
   */
  private val failed = Response.error("gone", ToolExecutionStatus.ERR_FILE_NOT_FOUND)

  @Test
  fun headerFollowsTheCallFromRunningToDone() {
    val tool = FileTool()
    // The response is held in Compose state, so each assignment below recomposes the header before
    // the next text check.
    var response: Response? by mutableStateOf(null)
    rule.setContent { ToolIconAndTitle(ComposeChunk.ToolCall(tool, "a.kt", response), collapsed = false) }
    rule.onNodeWithText("Read file a.kt").assertExists()
    response = ok
    rule.onNodeWithText("Read a.kt").assertExists()
    response = failed
    // The failed text is built from the running text with Failed before it: "Read file" becomes
    // "read file", while "API call" at the next check keeps its capitals.
    rule.onNodeWithText("Failed read file a.kt").assertExists()
  }

  @Test
  fun failedTextKeepsAcronymsAndFallsBackToTheName() {
    assertEquals("Failed API call a.kt", getToolDisplayText(FileTool("API call"), "a.kt", failed))
    // Arguments of the wrong type: the tool's name stands in, with the failure kept.
    val wrongArgs = getToolDisplayText(FileTool(), 42, null)
    // With no response the plain tool name is shown, with nothing added.
    assertEquals("read_file", wrongArgs)
    assertEquals("Failed read_file", getToolDisplayText(FileTool(), 42, failed))
  }
}
