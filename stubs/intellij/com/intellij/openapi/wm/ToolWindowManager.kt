// Stand-in for the IDE platform's ToolWindowManager (com.intellij): a project's tool windows, one
// for each plugin.xml `toolWindow` id, filled by its `factoryClass`, and the plugin.xml listeners
// of their events.
package com.intellij.openapi.wm

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

/** The tool windows of [project]. */
class ToolWindowManager(private val project: Project) {
  private val toolWindows by lazy {
    PluginXml.extensions("com.intellij.toolWindow").filter { it["id"] != null }.associate { entry ->
      val toolWindow = ToolWindow(entry["id"]!!, project)
      val factory = entry["factoryClass"]?.let {
        Class.forName(it, true, ToolWindowFactory::class.java.classLoader).getDeclaredConstructor().newInstance() as ToolWindowFactory
      }
      // As in the IDE, the factory runs on the UI thread.
      if (factory != null) ApplicationManager.getApplication().invokeAndWait { factory.createToolWindowContent(project, toolWindow) }
      toolWindow.id to toolWindow
    }
  }

  /** The `<listener>`s of the ToolWindowManagerListener topic, made with the project where they take it. */
  internal val listeners: List<ToolWindowManagerListener> by lazy {
    PluginXml.listeners.filter { it["topic"] == ToolWindowManagerListener::class.java.name }.map { entry ->
      val type = Class.forName(entry["class"], true, ToolWindowManagerListener::class.java.classLoader)
      val constructors = type.declaredConstructors.onEach { it.isAccessible = true }
      val withProject = constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
      (withProject?.newInstance(project) ?: constructors.first { it.parameterCount == 0 }.newInstance())
        as ToolWindowManagerListener
    }
  }

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
