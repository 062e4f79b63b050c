package com.google.aiplugin.agents

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.AgentsCoreBundle"

/** The texts of the agents' tools, from messages/AgentsCoreBundle.properties. */
object AgentsCoreBundle : DynamicBundle(BUNDLE) {
  /** The text of [key], with `{0}`, `{1}`, ... replaced by [params]. */
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
    getMessage(key, *params)
}
