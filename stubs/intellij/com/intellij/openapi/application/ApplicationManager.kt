// Stand-in for the IDE platform's application (com.intellij): application services, and the UI
// thread, which here is the Swing event thread.
package com.intellij.openapi.application

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ServiceContainer
import javax.swing.SwingUtilities

/** The running IDE. */
class Application internal constructor() : ComponentManager {
  val services = ServiceContainer({ PluginXml.applicationServices }, null)

  override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  }

  val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic fun getApplication(): Application = application
}
