package com.android.studio.ml.bot.ui.compose.onboarding

import kotlinx.coroutines.flow.StateFlow

/** Drives the chat's onboarding: which page shows, and the moves between pages. */
interface ComposeOnboardingController {
  val state: StateFlow<ComposeOnboardingControllerImpl.ComposeOnboardingState>

  fun goBack()

  fun goForward()
}
