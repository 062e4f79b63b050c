// The start: this file plays the IDE's part, which the IDE itself would play for the plug-in. It
// opens a project directory in the IDE stand-in (stubs/intellij), which loads the plug-in's
// META-INF/plugin.xml, gives the plug-in this IDE's flags, and shows the IDE's window: a menu with
// the plug-in's actions, the account panel where the IDE shows its settings, and the "StudioBot"
// tool window, where a typed tool call runs through the plug-in's CallParser against the project.
package example

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.DefaultToDisabledStudioBotFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.commands.CallParser
import com.android.studio.ml.bot.configuration.UserAccountPanel
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.DefaultToolCallWithApproval
import com.android.studiobot.agentsdk.tools.NoArgs
import com.android.studiobot.agentsdk.tools.ReflectionUtil
import com.google.aiplugin.agents.McpToolWrapper
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.getArgKlass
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
import kotlinx.coroutines.launch
import org.jetbrains.jewel.ui.component.Text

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
  val chat = ComposePanel().apply {
    preferredSize = java.awt.Dimension(700, 700)
    setContent { ToolCallConsole(project) }
  }
  frame.contentPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, UserAccountPanel({ scope.cancel() }, scope), chat)
    .apply { dividerLocation = 300 }
  frame.setSize(1100, 750)
  frame.isVisible = true
  toolWindow.show()
}

/** One typed call: what the plug-in shows for it, and its response once it has one. */
private class TypedCall(val text: String) {
  val chunk = mutableStateOf<ComposeChunk.ToolCall<*>?>(null)
  val handler = mutableStateOf<ToolHandler?>(null)
  val result = mutableStateOf("")
}

/** The "StudioBot" tool window: a line for a tool call, and each call below it. */
@Composable
private fun ToolCallConsole(project: Project) {
  val calls = remember { mutableStateListOf<TypedCall>() }
  val line = remember { mutableStateOf("") }
  val scope = rememberCoroutineScope()
  Column(Modifier.fillMaxSize().padding(8.dp)) {
    Text("Type a tool call, e.g. read_file(absolutePath=\"${project.basePath}/README.md\"), then Enter")
    BasicTextField(
      line.value,
      { line.value = it },
      Modifier.fillMaxWidth().padding(vertical = 6.dp).border(1.dp, Color.Gray).padding(6.dp).onPreviewKeyEvent {
        if (it.key != Key.Enter || it.type != KeyEventType.KeyDown || line.value.isBlank()) return@onPreviewKeyEvent false
        val call = TypedCall(line.value.trim()).also { calls.add(0, it) }
        line.value = ""
        scope.launch(Dispatchers.Default) { call.result.value = runTypedCall(project, call) }
        true
      },
      singleLine = true,
    )
    Column(Modifier.verticalScroll(rememberScrollState())) {
      for (call in calls) {
        Text("> ${call.text}", Modifier.padding(top = 10.dp))
        val chunk = call.chunk.value
        val handler = call.handler.value
        if (chunk != null && handler is ToolHandlerWithApproval) DefaultToolCallWithApproval(chunk, handler)
        Text(call.result.value)
      }
    }
  }
}

/** Runs [call] through the plug-in's CallParser; its `handle` shows the call before it runs. */
private suspend fun runTypedCall(project: Project, call: TypedCall): String =
  try {
    object : CallParser(project, call.text) {
      override suspend fun handle(handler: ToolHandler): Response {
        val (tool, arguments) = parse()
        val args = if (tool is McpToolWrapper) NoArgs else ReflectionUtil.instantiateArgs(getArgKlass(tool), arguments)
        @Suppress("UNCHECKED_CAST")
        call.chunk.value = ComposeChunk.ToolCall(tool as Tool<Any>, args, null)
        call.handler.value = handler
        return super.handle(handler).also { call.chunk.value = ComposeChunk.ToolCall(tool, args, it) }
      }
    }.execute().let { "${it.status}: ${it.text}" }
  } catch (e: Exception) {
    e.message ?: e.toString()
  }
