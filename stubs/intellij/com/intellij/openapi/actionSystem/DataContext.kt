// Stand-in for the IDE platform's data context (com.intellij): the values that UI components offer
// the components inside them, by key (e.g. the open settings dialog).
package com.intellij.openapi.actionSystem

/** The data around a UI component, found by name. */
fun interface DataContext {
  fun getData(dataId: String): Any?
}

/** A component that offers data to the components inside it. */
fun interface DataProvider {
  fun getData(dataId: String): Any?
}

/** The typed name of a value in a [DataContext]. */
class DataKey<T> private constructor(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

  companion object {
    @JvmStatic fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}
