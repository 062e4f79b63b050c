/*
 * Renders the chat onboarding flow from controller state. The stateful entry collects the
 * controller's state and passes its goBack and goForward as callbacks to a stateless overload.
 * That overload shows the current page when the state is Available and a loading indicator
 * otherwise. The page view feeds the page's forward flag and label override into a shared
 * scaffold.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.LoadingIndicator
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider

import org.jetbrains.annotations.VisibleForTesting

@Composable
fun ChatOnboarding(service: ComposeOnboardingController, modifier: Modifier = Modifier) {
  // Recomposes this tree each time the controller emits a new state.
  val state by service.state.collectAsState()
  ChatOnboarding(
    state = state,
    onBackClick = service::goBack,
    onNextClick = service::goForward,
    modifier = modifier,
  )
}

@VisibleForTesting
@Composable
fun ChatOnboarding(
  state: ComposeOnboardingControllerImpl.ComposeOnboardingState,
  onBackClick: () -> Unit,
  onNextClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  when (state) {
    is ComposeOnboardingControllerImpl.ComposeOnboardingState.Available -> {
      // currentPage indexes pages directly, so it must lie within them; with three pages and
      // currentPage 2, isLastPage is true.
      AvailableChatOnboarding(
        page = state.pages[state.currentPage],
        isFirstPage = state.currentPage == 0,
        isLastPage = state.currentPage == state.pages.lastIndex,
        onBackClick = onBackClick,
        onNextClick = onNextClick,
        modifier = modifier.testTag("chat.onboarding.available"),
      )
    }
    else -> {
      // Every state other than Available falls here.
      LoadingIndicator(modifier = modifier.testTag("chat.onboarding.loading"))
    }
  }
}

@Composable
fun AvailableChatOnboarding(
  page: OnboardingProvider.OnboardingPage,
  isFirstPage: Boolean,
  isLastPage: Boolean,
  onBackClick: () -> Unit,
  onNextClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  ComposeOnboardingPageScaffold(
    canGoBack = !isFirstPage,
    canGoForward = page.canNavigateForward.collectAsState().value,
    isLastPage = isLastPage,
    onBackClick = onBackClick,
    onNextClick = onNextClick,
    modifier = modifier.fillMaxWidth().testTag("chat.onboarding.scaffold.root"),
    contentPadding = PaddingValues(12.dp),
    nextButtonLabel = page.nextLabelOverride,
  ) {
    page.ComposePageContent(Modifier)
  }
}
