// Stand-in for the IDE platform's persistent state (com.intellij): a service that is a
// PersistentStateComponent gets its state loaded from its @State storage file when the service
// container creates it, and saved there whenever the state changes. Application services' files sit
// in PathManager.getConfigDir()/options, project services' in the project's .idea folder.
package com.intellij.openapi.components

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element

/** Names the component's state and the file it is stored in. */
@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

/** A storage file, by name. */
annotation class Storage(val value: String = "")

/** A component whose state the IDE keeps across restarts. */
interface PersistentStateComponent<T : Any> {
  /** The state to save, or null for nothing. */
  val state: T?

  /** Takes the state read from storage. */
  fun loadState(state: T)
}

/** A persistent component whose state is a [BaseState]. */
abstract class SimplePersistentStateComponent<S : BaseState>(initialState: S) : PersistentStateComponent<S> {
  final override var state: S = initialState
    private set

  override fun loadState(state: S) {
    state.onModified = this.state.onModified
    this.state = state
  }
}

/** Reads and writes the states of persistent components as XML files. */
internal object StateStore {
  private val log = Logger.getInstance(StateStore::class.java)

  private fun fileOf(component: PersistentStateComponent<*>, project: Project?): File? {
    val annotation = component.javaClass.getAnnotation(State::class.java) ?: return null
    val fileName = annotation.storages.firstOrNull()?.value?.ifEmpty { null } ?: "${annotation.name}.xml"
    val folder = if (project != null) File(project.basePath ?: return null, ".idea")
    else PathManager.getConfigDir().resolve("options").toFile()
    return File(folder, fileName)
  }

  /** Loads the component's saved state, if any, and saves the state on each later change. */
  fun load(component: PersistentStateComponent<*>, project: Project?) {
    val file = fileOf(component, project) ?: return
    val state = component.state as? BaseState ?: return
    if (file.isFile) {
      try {
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
        val options = root.getElementsByTagName("option")
        val values = (0 until options.length).map { options.item(it) as Element }.associate { it.getAttribute("name") to it.getAttribute("value") }
        for (stored in state.storedProperties) {
          values[stored.name]?.let { (stored as BaseState.StoredProperty<Any?>).value = stored.decode(it) }
        }
      } catch (e: Exception) {
        log.warn("Cannot read $file: $e")
      }
    }
    @Suppress("UNCHECKED_CAST")
    (component as PersistentStateComponent<BaseState>).loadState(state)
    state.onModified = { save(component, file) }
  }

  private fun save(component: PersistentStateComponent<*>, file: File) {
    val state = component.state as? BaseState ?: return
    val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
    val root = document.createElement(component.javaClass.getAnnotation(State::class.java).name)
    document.appendChild(root)
    for (stored in state.storedProperties) {
      val value = (stored as BaseState.StoredProperty<Any?>).encode(stored.value) ?: continue
      root.appendChild(document.createElement("option").apply {
        setAttribute("name", stored.name)
        setAttribute("value", value)
      })
    }
    file.parentFile.mkdirs()
    TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.INDENT, "yes") }
      .transform(DOMSource(document), StreamResult(file))
  }
}
