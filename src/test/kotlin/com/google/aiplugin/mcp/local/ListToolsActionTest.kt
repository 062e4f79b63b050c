/*
 * Tests the action that lists MCP tools in a dialog, with a loopback server configured. The action
 * runs on a separate thread while the test polls the open windows for a showing JDialog. The text
 * is read on the event thread and the dialog disposed there. The test then joins the action's
 * thread and checks one entry per tool.
 */
package com.google.aiplugin.mcp.local

import com.google.aiplugin.mcp.LoopbackHttpServer
import com.google.aiplugin.mcp.TestMcpServer
import com.google.aiplugin.mcp.installRegistry
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import java.awt.Container
import java.awt.Window
import java.nio.file.Files
import javax.swing.JDialog
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/** Needs a display (Xvfb), as the dialog is a real Swing window. */
class ListToolsActionTest {
  /**
   * Takes the first JDialog that is currently showing.
   */
  private fun showingDialog(): JDialog? = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing }

  /**
   * Searches depth-first through nested containers for the first text area.
   */
  private fun Container.textArea(): JTextArea? =
    components.firstNotNullOfOrNull { it as? JTextArea ?: (it as? Container)?.textArea() }

  @Test
  fun `the action shows every tool with its server and description`() {
    LoopbackHttpServer(TestMcpServer("alpha", mapOf("echo" to "repeats", "add" to ""))).use { alpha ->
      installRegistry("""{"mcpServers": {"a": {"httpUrl": "${alpha.url}"}}}""")
      val action = ActionManager.getInstance().getAction(ListToolsAction::class.java.name)!!

      // Without a project there is nothing to list, and nothing is shown.
      action.actionPerformed(AnActionEvent(null))
      assertEquals(null, showingDialog())

      // Running the action on another thread lets the test poll for the dialog meanwhile; the join
      // after disposal waits for the action to return.
      val run = thread { action.actionPerformed(AnActionEvent(Project(Files.createTempDirectory("p").toString()))) }
      var dialog = showingDialog()
      // Polls every 50 ms, up to 200 times, so about 10 s in all.
      repeat(200) { if (dialog == null) Thread.sleep(50).also { dialog = showingDialog() } }
      assertNotNull(dialog, "no dialog shown")
      var text: String? = null
      // Swing state is read, and the dialog disposed, on the event dispatch thread.
      SwingUtilities.invokeAndWait {
        text = dialog!!.contentPane.textArea()?.text
        dialog!!.dispose()
      }
      run.join()

      // Each entry reads "name (server) : description" followed by a blank line; the server shown
      // is the name the server reports, alpha, not the config key a.
      assertEquals("echo (alpha) : repeats\n\nadd (alpha) : \n\n", text)
    }
    installRegistry(null)
  }
}
