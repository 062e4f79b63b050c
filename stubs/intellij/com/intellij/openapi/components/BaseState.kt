// Stand-in for the IDE platform's BaseState (com.intellij): a settings object whose properties are
// declared with delegates, so that they can be written to and read from a settings file by name.
package com.intellij.openapi.components

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The state of a persistent component. Each property declared with [property], [string], [enum] or
 * [map] is stored under its own name; every change counts as a modification, which saves the state.
 */
abstract class BaseState {
  /** One stored property: how to write its value as text and read it back. */
  internal class StoredProperty<T>(val name: String, var value: T, val encode: (T) -> String?, val decode: (String) -> T)

  internal val storedProperties = mutableListOf<StoredProperty<*>>()

  /** Called after each modification; the state store saves the component here. */
  internal var onModified: (() -> Unit)? = null

  /** Records a change made without a setter (e.g. inside a [map]), so that it is saved. */
  fun incrementModificationCount() {
    onModified?.invoke()
  }

  private fun <T> stored(default: T, encode: (T) -> String?, decode: (String) -> T) =
    PropertyDelegateProvider<BaseState, ReadWriteProperty<BaseState, T>> { _, declared ->
      val stored = StoredProperty(declared.name, default, encode, decode)
      storedProperties += stored
      object : ReadWriteProperty<BaseState, T> {
        override fun getValue(thisRef: BaseState, property: KProperty<*>): T = stored.value

        override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
          if (stored.value == value) return
          stored.value = value
          incrementModificationCount()
        }
      }
    }

  protected fun property(defaultValue: Boolean) = stored(defaultValue, { it.toString() }, { it.toBoolean() })

  protected fun string(defaultValue: String? = null) = stored(defaultValue, { it }, { it })

  protected fun <E : Enum<E>> enum(defaultValue: E) =
    stored(defaultValue, { it.name }, { text -> defaultValue.declaringJavaClass.enumConstants.first { it.name == text } })

  /** A map of strings; stored as one entry per key. */
  protected fun map() = stored<MutableMap<String, String>>(
    LinkedHashMap(),
    { map -> map.entries.joinToString("\n") { (key, value) -> escape(key) + "=" + escape(value) } },
    { text -> text.lines().filter { it.isNotEmpty() }.associateTo(LinkedHashMap()) { unescapeEntry(it) } },
  )

  private companion object {
    fun escape(text: String) = text.replace("\\", "\\\\").replace("\n", "\\n").replace("=", "\\e")

    fun unescape(text: String) = Regex("""\\(.)""").replace(text) {
      when (it.groupValues[1]) { "n" -> "\n"; "e" -> "="; else -> it.groupValues[1] }
    }

    fun unescapeEntry(line: String): Pair<String, String> {
      val separator = line.indexOf('=')
      return unescape(line.substring(0, separator)) to unescape(line.substring(separator + 1))
    }
  }
}
