package com.google.tools.intellij.aiplugin

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.SmlIjBundle"

/** The texts of the plug-in's editor features, from messages/SmlIjBundle.properties. */
object SmlIjBundle : DynamicBundle(BUNDLE) {
  /** The text of [key], with `{0}`, `{1}`, ... replaced by [params]. */
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
    getMessage(key, *params)
}
