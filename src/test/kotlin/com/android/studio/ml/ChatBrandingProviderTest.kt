/*
 * Checks how ChatBrandingProvider picks one of three ProductBrandingProvider instances by the
 * model provider classes in use, and that its own texts come from the default one. Each branding
 * is a reflection proxy whose every call returns its name, the method's name and the argument
 * list, so a returned string shows which branding answered and with what arguments.
 */
package com.android.studio.ml

import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import llm.ScriptedModel

class ChatBrandingProviderTest {
  /** A branding whose texts name it and the member asked. */
  private fun branding(name: String) =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ProductBrandingProvider::class.java)) { _, method, args ->
      "$name.${method.name}${args.orEmpty().toList()}"
    } as ProductBrandingProvider

  private val default = branding("default")
  private val firstParty = branding("first")
  private val thirdParty = branding("third")
  private val chat = ChatBrandingProvider(default, firstParty, thirdParty)

  @Test
  fun `picks the branding of the one active model provider`() {
    val ownProvider = ScriptedModel::class.java.name
    assertSame(firstParty, chat.forModelProviderClasses(listOf(ownProvider)))
    assertSame(thirdParty, chat.forModelProviderClasses(listOf("other.Provider")))
    // An empty list falls back to the default, and so does a list of two entries, even when both
    // are the same first-party class.
    assertSame(default, chat.forModelProviderClasses(emptyList()))
    assertSame(default, chat.forModelProviderClasses(listOf(ownProvider, ownProvider)))
  }

  @Test
  fun `answers with the default branding itself`() {
    // The proxy joins name, method and arguments, so getProductName with no arguments reads
    // default.getProductName[] and queryBoxHint(true, false) reads default.queryBoxHint[true,
    // false].
    assertEquals("default.getProductName[]", chat.productName)
    assertEquals("default.queryBoxHint[true, false]", chat.queryBoxHint(true, false))
  }
}
