// Stand-in for the IDE platform's actions (com.intellij): an action, the event it runs with, and
// the action manager that makes the plugin.xml `<action>`s by id.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** Something the user can run from a menu. */
abstract class AnAction {
  abstract fun actionPerformed(e: AnActionEvent)
}

/** The context an action runs in: the project it was invoked in, if any. */
class AnActionEvent(val project: Project?)

/** The registered actions, one instance per id, made on first use. */
class ActionManager private constructor() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun getAction(id: String): AnAction? {
    val entry = PluginXml.actions.firstOrNull { it["id"] == id } ?: return null
    return actions.computeIfAbsent(id) {
      Class.forName(entry["class"], true, AnAction::class.java.classLoader).getDeclaredConstructor().newInstance() as AnAction
    }
  }

  companion object {
    private val instance = ActionManager()

    @JvmStatic fun getInstance(): ActionManager = instance
  }
}
