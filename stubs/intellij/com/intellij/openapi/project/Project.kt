// Stand-in for the IDE platform's Project (com.intellij): a project is a directory on disk, with
// the project services that plugin.xml registers.
package com.intellij.openapi.project

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ServiceContainer

/** An open project: its name, the directory that holds it, and its services. */
open class Project(val basePath: String?) : ComponentManager {
  val name: String get() = basePath?.substringAfterLast('/') ?: "project"
  val services = ServiceContainer({ PluginXml.projectServices }, this)
  var isDisposed: Boolean = false

  override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)
}
