// The start: this file plays the IDE's part, which the IDE itself would play for the plug-in. It
// opens a project directory in the IDE stand-in (stubs/intellij), which loads the plug-in's
// META-INF/plugin.xml, gives the plug-in this IDE's flags, and shows the IDE's window: a menu with
// the plug-in's actions, the account panel where the IDE shows its settings, and the "StudioBot"
// tool window, which the plug-in's tool window factory fills.
package example

import com.android.studio.ml.bot.DefaultToDisabledStudioBotFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.UserAccountPanel
import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import java.io.File
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JSplitPane
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** This IDE's flags: the permission model and the agent features the tools use are on. */
object ExampleIdeFlags : StudioBotFlags by DefaultToDisabledStudioBotFlags {
  override fun isPermissionModelEnabled() = true
  override fun isMcpHostEnabled() = true
  override fun isAgentCriticEnabled() = true
}

/** Takes the project directory (default: the current one), and opens it. */
fun main(args: Array<String>) {
  val project = Project(File(args.firstOrNull() ?: ".").canonicalPath)
  StudioBotFlags.EP_NAME.point.registerExtension(ExampleIdeFlags)
  SwingUtilities.invokeLater { showIdeWindow(project) }
}

private fun showIdeWindow(project: Project) {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val frame = JFrame("${project.name} - IDE")
  frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
  frame.jMenuBar = JMenuBar().apply {
    add(JMenu("Tools").apply {
      for (action in PluginXml.actions) {
        add(JMenuItem(action["text"] ?: action["id"])).addActionListener {
          ActionManager.getInstance().getAction(action["id"]!!)?.actionPerformed(AnActionEvent(project))
        }
      }
    })
  }
  val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!
  val chat = toolWindow.component.apply { preferredSize = java.awt.Dimension(700, 700) }
  frame.contentPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, UserAccountPanel({ scope.cancel() }, scope), chat)
    .apply { dividerLocation = 300 }
  frame.setSize(1100, 750)
  frame.isVisible = true
  toolWindow.show()
}
