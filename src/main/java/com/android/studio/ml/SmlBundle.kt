package com.android.studio.ml

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.SmlBundle"

/** The texts of the chat UI and its settings, from messages/SmlBundle.properties. */
object SmlBundle : DynamicBundle(BUNDLE) {
  /** The text of [key], with `{0}`, `{1}`, ... replaced by [params]. */
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
    getMessage(key, *params)
}
