/*
 * A Swing panel that shows the user's sign-in status in the bot settings, stacking an optional
 * profile picture and status label above a hyperlink call to action. updateState maps an AuthState
 * onto one of three show methods, and each of them rewrites the text and visibility of the shared
 * child components and records the state. When the panel is attached while logged out, addNotify
 * checks whether the Google login settings page exists and hides the link if it does not. Clicking
 * the link opens that page in the surrounding settings dialog.
 */
package com.android.studio.ml.bot.configuration

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.Authenticator.UserInfo
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.AvatarType
import com.android.studio.ml.bot.ui.ProfilePicture
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ex.Settings
import com.intellij.ui.HoverHyperlinkLabel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.scale.JBUIScale
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent
import kotlinx.coroutines.CoroutineScope

@StabilityInferred(parameters = 0)
class UserAccountPanel(disposable: Disposable, val scope: CoroutineScope) : JPanel() {
  /**
   * Records the state last shown; each show method overwrites it before updating the components.
   */
  private var authState: AuthState = AuthState.LoggedOut
  // Until addNotify can look, the log-in link is taken to have somewhere to go.
  private var loginConfigurableFound = true

  /**
   * Starts hidden because the panel begins logged out; only showLoggedIn and showAuthorized make
   * it visible.
   */
  private val profilePicture =
    ProfilePicture(16, disposable, scope).apply {
      isVisible = false
    }
  private val pictureLabelGap = Box.createHorizontalStrut(6)
  private val label =
    JBLabel()
      .apply {
        iconTextGap = JBUIScale.scale(6)
      }
  private val labelCtaGap = Box.createVerticalStrut(4)
  private val accountSettingsLabel =
      HoverHyperlinkLabel(SmlBundle.message("sml.studiobot.settings.userAccount.label.cta.logIn")).apply {
      alignmentX = LEFT_ALIGNMENT
    }
  private val userInfoPanel =
    JPanel().apply {
      layout = BoxLayout(this, BoxLayout.X_AXIS)
      alignmentX = LEFT_ALIGNMENT

      add(profilePicture)
      add(pictureLabelGap)
      add(label)
    }

  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)

    add(userInfoPanel)
    add(labelCtaGap)
    add(accountSettingsLabel)

    // Only ACTIVATED events (clicks) navigate; hover enter and exit events also reach this
    // listener and return early.
    accountSettingsLabel.addHyperlinkListener { event ->
      if (event.eventType != HyperlinkEvent.EventType.ACTIVATED) {
        return@addHyperlinkListener
      }
      navigateToGoogleAccountConfigurable()
    }

    // Applies the logged-out texts and visibility so the panel is consistent before any
    // updateState call.
    showLoggedOut()
  }

  override fun addNotify() {
    super.addNotify()
    // When already logged in, the lookup is skipped and loginConfigurableFound keeps its current
    // value, which a later showLoggedOut still reads.
    if (Authenticator.current().isLoggedIn) {
      return
    }
    val dataContext = DataManager.getInstance().getDataContext(this)
    val allSettings = Settings.KEY.getData(dataContext)
    // Settings comes from this component's data context, so it is present only when the panel sits
    // inside a settings dialog; if it is absent, the flag becomes false and the link is hidden.
    loginConfigurableFound = allSettings?.find(GOOGLE_LOGIN_CONFIGURABLE_ID) != null
    accountSettingsLabel.isVisible = loginConfigurableFound
  }

  private fun navigateToGoogleAccountConfigurable() {
    val dataContext = DataManager.getInstance().getDataContext(this)
    val allSettings = Settings.KEY.getData(dataContext)
    // If either Settings or the login page is missing, the click does nothing.
    allSettings?.find(GOOGLE_LOGIN_CONFIGURABLE_ID)?.also { settings -> allSettings.select(settings) }
  }

  fun showLoggedOut() {
    authState = AuthState.LoggedOut
    profilePicture.isVisible = false
    pictureLabelGap.isVisible = false
    label.icon = null
    label.text = SmlBundle.message("sml.studiobot.settings.userAccount.label.loggedOut")
    labelCtaGap.isVisible = true
    accountSettingsLabel.text = SmlBundle.message("sml.studiobot.settings.userAccount.label.cta.logIn")
    // Unlike the other states, the log-in link here depends on whether addNotify found the login
    // page.
    accountSettingsLabel.isVisible = loginConfigurableFound
  }

  fun showLoggedIn(userInfo: UserInfo) {
    authState = AuthState.LoggedIn(userInfo)
    profilePicture.apply {
      avatarType = AvatarType.User
      isVisible = true
    }
    pictureLabelGap.isVisible = true
    label.icon = null
    label.text = SmlBundle.message("sml.studiobot.settings.userAccount.label.loggedIn", userInfo.email)
    labelCtaGap.isVisible = true
    accountSettingsLabel.text = SmlBundle.message("sml.studiobot.settings.userAccount.label.cta.authorize")
    accountSettingsLabel.isVisible = true
  }

  fun showAuthorized(userInfo: UserInfo) {
    authState = AuthState.Authorized(userInfo)
    profilePicture.apply {
      avatarType = AvatarType.User
      isVisible = true
    }
    pictureLabelGap.isVisible = true
    label.icon = null
    label.text = SmlBundle.message("sml.studiobot.settings.userAccount.label.authorized", userInfo.email)
    // An authorized user needs no further action, so both the gap and the link are hidden.
    labelCtaGap.isVisible = false
    accountSettingsLabel.isVisible = false
  }

  fun updateState(authState: AuthState) {
    // Initializing and LoggingIn are shown as logged out; for example, AuthState.LoggingIn yields
    // the log-in link text.
    when (authState) {
      is AuthState.LoggedOut, is AuthState.Initializing, is AuthState.LoggingIn -> showLoggedOut()
      is AuthState.LoggedIn -> showLoggedIn(authState.profileInfo)
      is AuthState.Authorized -> showAuthorized(authState.profileInfo)
    }
  }

  companion object {
    // The Google login configurable is looked up by its fully-qualified ID.
    private const val GOOGLE_LOGIN_CONFIGURABLE_ID =
      "com.google.gct.login2.settings.GoogleLoginApplicationSettingsConfigurableProvider"
  }
}
