/*
 * An IDE action that lists the tools registered with the project's McpHost, formats each as its
 * name, owning client and description, and shows the text in a read-only scrollable dialog. The
 * action builds the whole string first, then passes it to a nested DialogWrapper subclass that
 * places it into its center panel once init is called.
 */
package com.google.aiplugin.mcp.local

import com.google.aiplugin.mcp.McpHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBDimension
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea

class ListToolsAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val host = McpHost.getInstance(project)
    val toolMap = host.tools

    val sb = StringBuilder()
    toolMap.forEach { (tool, client) ->
      val clientName = client.serverVersion?.name ?: client.toString() 
      // Each entry ends with two newlines, so entries are separated by a blank line.
      sb.append("${tool.name} ($clientName) : ${tool.description}").append('\n').append('\n')
    }

    val toolsList = sb.toString()

    val dialog = ToolsDialog(project, toolsList)
    // init must run before show, because DialogWrapper builds its content, including
    // createCenterPanel, during init; ToolsDialog makes init public only so it can be called here.
    dialog.init()
    try {
        dialog.show()
    } catch (e: Exception) {
        // A failure while showing the dialog is logged as a warning and not rethrown out of the
        // action.
        Logger.getInstance(ListToolsAction::class.java).warn(e)
    }
  }

  private class ToolsDialog(project: Project, private val tools: String) : DialogWrapper(project) {
    public override fun init() {
      super.init()
    }

    override fun createCenterPanel(): JComponent {
      val panel = JPanel(BorderLayout())
      val textArea = JTextArea().apply {
        text = tools
        isEditable = false
        // Resetting the caret to the start keeps the view scrolled to the first entry.
        caretPosition = 0
      }
      val scrollPane = JBScrollPane(textArea).apply {
        preferredSize = JBDimension(600, 400)
        minimumSize = JBDimension(600, 400)
      }
      panel.add(scrollPane, BorderLayout.CENTER)
      return panel
    }
  }
}
