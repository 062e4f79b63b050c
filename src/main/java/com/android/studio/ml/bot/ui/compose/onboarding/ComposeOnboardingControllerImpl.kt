package com.android.studio.ml.bot.ui.compose.onboarding

import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads the pages of [provider] in [scope], then steps through them. Going forward from the last
 * page completes the onboarding; going back from the first does nothing.
 */
class ComposeOnboardingControllerImpl(provider: OnboardingProvider, scope: CoroutineScope) : ComposeOnboardingController {
  private val _state = MutableStateFlow<ComposeOnboardingState>(ComposeOnboardingState.Loading)
  override val state: StateFlow<ComposeOnboardingState> = _state.asStateFlow()

  init {
    scope.launch {
      val pages = provider.pages()
      _state.value = if (pages.isEmpty()) ComposeOnboardingState.Completed else ComposeOnboardingState.Available(pages, 0)
    }
  }

  override fun goBack() = _state.update {
    if (it is ComposeOnboardingState.Available && it.currentPage > 0) it.copy(currentPage = it.currentPage - 1) else it
  }

  override fun goForward() = _state.update {
    when {
      it !is ComposeOnboardingState.Available -> it
      it.currentPage < it.pages.lastIndex -> it.copy(currentPage = it.currentPage + 1)
      else -> ComposeOnboardingState.Completed
    }
  }

  /** Where the onboarding stands. */
  sealed interface ComposeOnboardingState {
    data object Loading : ComposeOnboardingState

    data class Available(val pages: List<OnboardingProvider.OnboardingPage>, val currentPage: Int) : ComposeOnboardingState

    /** The user went through every page; the chat takes the onboarding's place. */
    data object Completed : ComposeOnboardingState
  }
}
