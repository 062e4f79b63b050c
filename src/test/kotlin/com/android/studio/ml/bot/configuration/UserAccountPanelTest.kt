/*
 * Tests UserAccountPanel's status label, picture and log-in link across sign-in states, and how
 * the link opens the login settings page. The panel is built with an empty callback and a
 * coroutine scope on the Unconfined dispatcher, and its parts are taken from fixed child
 * positions. showInSettings places the panel in a parent that answers the Settings data key, then
 * calls addNotify before the link is checked.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.Authenticator.UserInfo
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ex.Settings
import java.awt.Component
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class UserAccountPanelTest {
  private val panel = UserAccountPanel({}, CoroutineScope(Dispatchers.Unconfined))
  /**
   * The picture at 0 and the label at 2 of the first row, and the link as the panel's third child,
   * are found by index, so these indexes must follow the panel's layout.
   */
  private val row = panel.getComponent(0) as JPanel
  private val picture = row.getComponent(0)
  private val label = row.getComponent(2) as JLabel
  private val link = panel.getComponent(2) as JLabel

  /**
   * Dispatches a mouse event of the given id at 1,1 with one click, so the component's own
   * listeners receive it.
   */
  private fun Component.mouse(id: Int) = dispatchEvent(MouseEvent(this, id, 0, 0, 1, 1, 1, false))

  /** Puts the panel in a settings dialog that holds [configurables] by id. */
  private fun showInSettings(configurables: Map<String, Configurable>): Settings {
    val settings = Settings(configurables)
    val dialog = object : JPanel(), DataProvider {
      // Answers only the Settings data key, with the test's settings; any other id gets null.
      override fun getData(dataId: String) = settings.takeIf { dataId == Settings.KEY.name }
    }
    dialog.add(panel)
    // addNotify is called directly, as no window shows the panel; the link's visibility is checked
    // right after it.
    panel.addNotify()
    return settings
  }

  @Test
  fun `shows each sign-in state`() {
    // Before any update the panel shows the logged-out texts, with the link shown and the picture
    // hidden.
    assertEquals("You are not logged in.", label.text)
    assertEquals("Log in", link.text)
    assertTrue(link.isVisible)
    assertFalse(picture.isVisible)

    // Logged in but not yet authorized shows the picture and turns the link into Authorize.
    panel.updateState(AuthState.LoggedIn(UserInfo("a@b.c")))
    assertEquals("Logged in as a@b.c, not yet authorized.", label.text)
    assertEquals("Authorize", link.text)
    assertTrue(link.isVisible && picture.isVisible)

    panel.updateState(AuthState.Authorized(UserInfo("a@b.c")))
    assertEquals("Logged in as a@b.c.", label.text)
    assertFalse(link.isVisible)
    assertTrue(picture.isVisible)

    // LoggingIn brings back the log-in link and hides the picture, as in the first state.
    panel.updateState(AuthState.LoggingIn)
    assertEquals("Log in", link.text)
    assertTrue(link.isVisible)
    assertFalse(picture.isVisible)
  }

  @Test
  fun `hides the log-in link where the login settings page is missing`() {
    showInSettings(emptyMap())
    // With no login page in the settings the link is hidden, and stays hidden when a later state
    // would otherwise show it.
    assertFalse(link.isVisible)
    panel.updateState(AuthState.LoggedOut)
    assertFalse(link.isVisible)
  }

  @Test
  fun `a click on the link opens the login settings page`() {
    val login = object : Configurable {}
    val settings = showInSettings(
      mapOf("com.google.gct.login2.settings.GoogleLoginApplicationSettingsConfigurableProvider" to login)
    )
    assertTrue(link.isVisible)
    // Hovering alone selects nothing; only the click selects the login configurable in the
    // settings.
    link.mouse(MouseEvent.MOUSE_ENTERED)
    assertNull(settings.selected)
    link.mouse(MouseEvent.MOUSE_CLICKED)
    assertSame(login, settings.selected)
  }
}
