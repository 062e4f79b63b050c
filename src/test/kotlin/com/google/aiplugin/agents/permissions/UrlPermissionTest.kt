/*
 * Covers the permission for reading URLs: the prompt and its options, how always allowing a host
 * widens to its other pages, and how included and excluded rules decide. urlMatches compares a
 * rule with a URL only at separators. UrlPermissionState lets the deepest matching rule win. The
 * update helpers merge new rules into whatever state is stored, including none at all or a plain
 * denial.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.permissions.UrlPermissionState.Companion.updateExcludedUrls
import com.google.aiplugin.agents.permissions.UrlPermissionState.Companion.updateIncludedUrls
import com.google.aiplugin.agents.permissions.UrlPermissionState.Companion.urlMatches
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UrlPermissionTest {
  private val p = TestProject()
  private val permission = SharedPermissions.READ_URL_PERMISSION

  private fun options(url: String) = permission.request(url).getApprovalOptions(p.context)

  @Test
  fun `a URL is asked about, and always allowing its host covers the host's other pages`() {
    val url = "http://localhost:8080/a"
    assertEquals(PermissionDecision.ASK, p.decide(permission.request(url)))
    val labels = options(url).options.map { it.label }
    assertEquals(listOf("Allow", "Cancel and do not allow", "Always allow localhost", "Allow all URLs", "Never allow"), labels)
    // Always allowing localhost covers other paths and queries on the same port, but a different
    // port still asks.
    options(url).options[2].handle()
    assertEquals(PermissionDecision.APPROVED, p.decide(permission.request("http://localhost:8080/b?q=1")))
    assertEquals(PermissionDecision.ASK, p.decide(permission.request("http://localhost:9090/b")))
    // Never allow then overrides the earlier approval for the same URL.
    options(url).options[4].handle()
    assertEquals(PermissionDecision.DENIED, p.decide(permission.request(url)))
  }

  @Test
  fun `the prompt shows a malformed URL as given and says what an earlier approval covers`() {
    // A URL without a scheme is shown exactly as given, and only four options are offered for it.
    assertTrue(options("www.example.com").message.startsWith("The agent needs your permission to read [www.example.com](www.example.com)."))
    assertEquals(4, options("www.example.com").options.size)
    p.checker.updateState(permission) { UrlPermissionState(listOf("https://a.com/docs")) }
    assertEquals(
      "You've already approved https://a.com/docs, but this URL is not covered by that approval.",
      permission.request("https://a.com").createRequestRationale(p.context),
    )
  }

  @Test
  fun `URL rules match at separators and the deepest rule decides`() {
    assertTrue(urlMatches("a.com/x", "a.com/x/y"))
    assertFalse(urlMatches("a.com/x", "a.com/xy"))
    // Matching only at separators keeps a rule from covering a longer host that merely starts with
    // the same text.
    assertFalse(urlMatches("https://a.com", "https://a.com.evil.com"))
    assertTrue(urlMatches("*", "anything"))
    val state = UrlPermissionState(listOf("a.com"), listOf("a.com/x"))
    // With a.com included and a.com/x excluded, a.com/y is approved and a.com/x/y is denied,
    // because the deeper exclusion wins.
    assertEquals(PermissionDecision.APPROVED, state.getDecision("a.com/y"))
    assertEquals(PermissionDecision.DENIED, state.getDecision("a.com/x/y"))
    assertEquals(PermissionDecision.ASK, state.getDecision("b.com"))
    // With the rules swapped, the deeper inclusion wins instead.
    assertEquals(PermissionDecision.APPROVED, UrlPermissionState(listOf("a.com/x"), listOf("a.com")).getDecision("a.com/x/1"))
  }

  @Test
  fun `updating URL rules`() {
    // a.com/x is dropped, since a.com already covers it.
    assertEquals(UrlPermissionState(listOf("a.com")), null.updateIncludedUrls(listOf("a.com", "a.com/x")))
    // Adding an inclusion to a plain denial keeps the denial as a catch-all * exclusion.
    assertEquals(UrlPermissionState(listOf("b.com"), listOf("*")), PermissionState.STATE_DENIED.updateIncludedUrls(listOf("b.com")))
    // Excluding * discards the earlier inclusion.
    assertEquals(UrlPermissionState(excluded = listOf("*")), UrlPermissionState(listOf("a.com")).updateExcludedUrls(listOf("*")))
  }
}
