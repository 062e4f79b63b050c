package com.android.studio.ml.bot.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.StateFlow

/** Supplies the pages of the chat's onboarding, in order. */
fun interface OnboardingProvider {
  suspend fun pages(): List<OnboardingPage>

  /** One onboarding page: its content, and whether and how it lets the user go on. */
  interface OnboardingPage {
    /** False while the page waits for the user (e.g. to accept terms); Next is disabled then. */
    val canNavigateForward: StateFlow<Boolean>

    /** A label for Next in place of the usual Next/Finish, or null. */
    val nextLabelOverride: String?

    @Composable
    fun ComposePageContent(modifier: Modifier)
  }
}
