// Stand-in for the IDE platform's DynamicBundle (com.intellij): the texts of a plug-in's
// .properties message bundle.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

/** The bundle at [path] (e.g. `messages.SmlBundle`), read on first use. */
open class DynamicBundle(private val path: String) {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(path) }

  /** The text of [key], with `{0}`, `{1}`, ... replaced by [params]. */
  fun getMessage(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
