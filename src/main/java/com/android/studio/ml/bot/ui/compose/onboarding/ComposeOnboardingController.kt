package com.android.studio.ml.bot.ui.compose.onboarding

import kotlinx.coroutines.flow.StateFlow

/** Drives the chat's onboarding: which page shows, and the moves between pages. */
interface ComposeOnboardingController {
  /** Where the onboarding stands. */
  val state: StateFlow<ComposeOnboardingControllerImpl.ComposeOnboardingState>

  /** Shows the previous page. */
  fun goBack()

  /** Shows the next page, or ends the onboarding after the last. */
  fun goForward()
}
