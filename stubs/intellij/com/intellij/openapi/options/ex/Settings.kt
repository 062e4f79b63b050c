// Stand-in for the IDE platform's Settings (com.intellij): the open settings dialog, whose pages
// are found by id; the dialog offers itself to its components under [Settings.KEY].
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable

/** The settings dialog with its pages by id, and the page it shows. */
open class Settings(private val configurables: Map<String, Configurable>) {
  var selected: Configurable? = null
    private set

  fun find(id: String): Configurable? = configurables[id]

  /** Shows [configurable]'s page. */
  fun select(configurable: Configurable) {
    selected = configurable
  }

  companion object {
    @JvmField val KEY: DataKey<Settings> = DataKey.create("SettingsEditor")
  }
}
