// Stand-in for the IDE platform's extension points (com.intellij): the extensions of a point are
// those that plugin.xml registers under its name, then those registered while the IDE runs.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginXml
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** One extension point with its live list of extensions. */
class ExtensionPoint<T : Any> internal constructor(private val name: String) {
  private val extensions: MutableList<T> by lazy {
    @Suppress("UNCHECKED_CAST")
    CopyOnWriteArrayList(PluginXml.extensions(name).mapNotNull { entry ->
      (entry["implementation"] ?: entry["instance"])?.let { instantiate(it) as T }
    })
  }

  val extensionList: List<T> get() = extensions.toList()

  fun registerExtension(extension: T) {
    extensions += extension
  }

  fun unregisterExtension(extensionClass: Class<out T>) {
    extensions.removeIf { extensionClass.isInstance(it) }
  }

  private fun instantiate(className: String): Any {
    val type = Class.forName(className, true, ExtensionPoint::class.java.classLoader)
    return type.kotlin.objectInstance
      ?: type.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
  }
}

/** The name of an extension point, e.g. `com.android.studio.ml.studioBotFlags`. */
class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val point: ExtensionPoint<T> get() = points.getOrPut(name) { ExtensionPoint<T>(name) } as ExtensionPoint<T>

  val extensionList: List<T> get() = point.extensionList

  companion object {
    private val points = ConcurrentHashMap<String, ExtensionPoint<*>>()

    @JvmStatic fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
