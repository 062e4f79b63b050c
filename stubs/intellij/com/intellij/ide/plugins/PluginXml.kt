// Stand-in for the IDE platform's plug-in loader (com.intellij): reads the plug-in's
// META-INF/plugin.xml from the class path, so that services, extensions, listeners and actions
// come from the plug-in's own registrations, as the IDE takes them.
package com.intellij.ide.plugins

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** What plugin.xml registers: services by level, extensions by point name, listeners, actions. */
object PluginXml {
  /** One registration: its element name and attributes. */
  class Entry(val tag: String, val attributes: Map<String, String>) {
    operator fun get(name: String): String? = attributes[name]
  }

  /** `applicationService` entries, then `projectService` ones. */
  val applicationServices: List<Entry> by lazy { extensions("com.intellij.applicationService") }
  val projectServices: List<Entry> by lazy { extensions("com.intellij.projectService") }

  /** Every extension, keyed by qualified point name (`namespace.tag`). */
  val extensionsByPoint: Map<String, List<Entry>> by lazy { load().first }

  /** `<listener>` entries of applicationListeners and projectListeners, and `<action>` entries. */
  val listeners: List<Entry> by lazy { load().second.filter { it.tag == "listener" } }
  val actions: List<Entry> by lazy { load().second.filter { it.tag == "action" } }

  fun extensions(point: String): List<Entry> = extensionsByPoint[point].orEmpty()

  private val loaded by lazy {
    val extensions = mutableMapOf<String, MutableList<Entry>>()
    val others = mutableListOf<Entry>()
    val loader = PluginXml::class.java.classLoader
    for (url in loader.getResources("META-INF/plugin.xml")) {
      val root = url.openStream().use {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement
      }
      for (block in root.children()) {
        when (block.tagName) {
          "extensions" -> {
            val namespace = block.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
            for (extension in block.children()) {
              extensions.getOrPut("$namespace.${extension.tagName}") { mutableListOf() } += extension.toEntry()
            }
          }
          "applicationListeners", "projectListeners", "actions" ->
            block.getElementsByTagName("*").let { nodes ->
              for (i in 0 until nodes.length) others += (nodes.item(i) as Element).toEntry()
            }
        }
      }
    }
    extensions to others
  }

  private fun load() = loaded

  private fun Element.children(): List<Element> =
    (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }

  private fun Element.toEntry(): Entry =
    Entry(tagName, (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue })
}
