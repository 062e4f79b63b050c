package com.android.studio.ml

import llm.ScriptedModel

/** The providers of chat models, told apart by their class names (a model's `providerClass`). */
object ChatModelProvider {
  /** The plug-in's own model service, here its stand-in. */
  private val firstPartyProviderClasses = setOf(ScriptedModel::class.java.name)

  /** Whether [providerClass] provides the plug-in's own models rather than a third party's. */
  fun isProviderClassFirstParty(providerClass: String): Boolean = providerClass in firstPartyProviderClasses
}
