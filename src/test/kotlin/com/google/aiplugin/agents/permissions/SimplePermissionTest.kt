/*
 * Covers on-off permissions, the list of shared file permissions, and the string form in which
 * permission states are stored. Decisions go through the checker of a fresh TestProject. Handling
 * an approval option may change the stored state, so later decisions in the same test see that
 * change. The last test writes states of several kinds and reads them back through a second
 * PermissionChecker built on the same folder.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.permissions.PermissionState.Companion.deserializeLists
import com.google.aiplugin.agents.permissions.PermissionState.Companion.serializeList
import com.google.aiplugin.agents.permissions.PermissionState.Companion.serializeLists
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SimplePermissionTest {
  private val p = TestProject()
  private val search = SharedPermissions.WEB_SEARCH_PERMISSION

  @Test
  fun `an on-off permission asks until the user always or never allows it`() {
    assertEquals(PermissionDecision.ASK, p.decide(search.request()))
    val options = search.request().getApprovalOptions(p.context)
    assertEquals("The agent wants permission to Web Search.\nAllow Web Search?", options.message)
    assertEquals(listOf("Allow", "Cancel and do not allow", "Always allow", "Never allow"), options.options.map { it.label })
    // The one-off Allow approves only this request and stores nothing, which is why the next
    // request asks again.
    assertEquals(PermissionDecision.APPROVED, options.options[0].handle())
    assertEquals(PermissionDecision.ASK, p.decide(search.request()))
    // Always allow and Never allow are options 2 and 3, and each replaces the stored state.
    options.options[2].handle()
    assertEquals(PermissionDecision.APPROVED, p.decide(search.request()))
    options.options[3].handle()
    assertEquals(PermissionDecision.DENIED, p.decide(search.request()))
    val other = SimplePermission("other", "Other", "", BasicToolIcon.WEB)
    // match gives null both for a request of another permission and for a state of the wrong kind.
    assertNull(other.match(p.context, search.request(), PermissionState.STATE_APPROVED))
    assertNull(search.match(p.context, search.request(), FilePermissionState()))
  }

  @Test
  fun `the catalogue of shared permissions`() {
    val files = SharedPermissions.ALL_FILE_PERMISSIONS
    // There are ten file permissions: read project files comes first, sensitive files comes last,
    // and no id is used twice.
    assertEquals(10, files.size)
    assertEquals(SharedPermissions.READ_PROJECT_FILE_PERMISSION, files.first())
    assertEquals(SharedPermissions.SENSITIVE_FILES_PERMISSION, files.last())
    assertEquals(files.size, files.map { it.id }.distinct().size)
    assertEquals(PermissionState.STATE_APPROVED, SharedPermissions.READ_PROJECT_FILE_PERMISSION.defaultState)
    assertEquals(PermissionState.STATE_ASK, SharedPermissions.WRITE_PROJECT_FILE_PERMISSION.defaultState)
  }

  @Test
  fun `states are written as strings and read back`() {
    // Each item is quoted, commas join items, and a semicolon separates the two lists.
    assertEquals("\"a\",\"b\";\"c\"", serializeLists(listOf("a", "b"), listOf("c")))
    assertEquals("\"a\\\"b\",\"c\\\\d\"", serializeList(listOf("a\"b", "c\\d")))
    // Unquoted input is read too: commas or spaces split items, and anything after a second
    // semicolon is dropped.
    assertEquals(listOf("a", "b", "c") to emptyList(), deserializeLists("a, b c"))
    assertEquals(listOf("a") to listOf("b"), deserializeLists("a;b;c"))
    val odd = listOf("a b", "c,\"d\";", "\\")
    // Backslash escapes inside quotes let spaces, commas, quotes, semicolons and backslashes
    // survive the round trip.
    assertEquals(odd to odd, deserializeLists(serializeLists(odd, odd)))
    assertEquals(PermissionState.STATE_DENIED, SimplePermissionState.fromSerializedString(PermissionState.STATE_DENIED.toSerializedString()))
    // A stored string that cannot be read falls back to ASK.
    assertEquals(PermissionState.STATE_ASK, SimplePermissionState.fromSerializedString("xyz"))
  }

  @Test
  fun `stored states keep their kind across a restart`() {
    val states = mapOf(
      search to PermissionState.STATE_APPROVED,
      SharedPermissions.READ_FILE_PERMISSION to FilePermissionState(listOf(File("/a b")), listOf(File("*"))),
      SharedPermissions.SENSITIVE_FILES_PERMISSION to PermissionState.STATE_DENIED,
      SharedPermissions.READ_URL_PERMISSION to UrlPermissionState(listOf("https://a.com")),
      SharedPermissions.EXECUTE_PERMISSION to ExecutePermissionState(listOf("git status"), listOf("rm")),
    )
    states.forEach { (permission, state) -> p.checker.updateState(permission) { state } }
    // A new checker over the same project folder must read back each state with its original type
    // and contents.
    val reopened = PermissionChecker(com.intellij.openapi.project.Project(p.dir.path))
    states.forEach { (permission, state) -> assertEquals(state, reopened.getPermissionState(permission)) }
  }
}
