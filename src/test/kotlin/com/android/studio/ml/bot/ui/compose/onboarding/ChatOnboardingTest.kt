/*
 * Checks that ChatOnboarding walks a ComposeOnboardingControllerImpl through its pages and reacts
 * to what each page allows. The controller gets its pages from a suspend lambda that awaits a
 * CompletableDeferred. A test can therefore hold the screen in its loading state until it
 * completes the deferred itself. Each Page exposes a canNavigateForward flow and an optional label
 * for the forward button, so one test can cover blocked navigation and renamed buttons. The first
 * test ends by reading the controller's state flow; the second only checks what is shown on
 * screen.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.jewel.ui.component.Text
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class ChatOnboardingTest {
  @get:Rule val rule = createComposeRule()

  /**
   * Minimal onboarding page that shows its text; canGoOn seeds the canNavigateForward flow, and
   * nextLabelOverride, when not null, replaces the forward button's label.
   */
  private class Page(val text: String, canGoOn: Boolean = true, override val nextLabelOverride: String? = null) :
    OnboardingProvider.OnboardingPage {
    override val canNavigateForward = MutableStateFlow(canGoOn)

    @Composable
    override fun ComposePageContent(modifier: Modifier) = Text(text, modifier)
  }

  /**
   * With Dispatchers.Unconfined, the controller's coroutine resumes on whichever thread completes
   * the deferred, so the pages are there right after pages.complete without another dispatcher
   * running first.
   */
  private fun controller(pages: CompletableDeferred<List<OnboardingProvider.OnboardingPage>>) =
    ComposeOnboardingControllerImpl({ pages.await() }, CoroutineScope(Dispatchers.Unconfined))

  @Test
  fun goesThroughThePagesBackAndForthToTheEnd() {
    val pages = CompletableDeferred<List<OnboardingProvider.OnboardingPage>>()
    val controller = controller(pages)
    rule.setContent { ChatOnboarding(controller) }
    // The pages have not been supplied yet, so only the loading node is shown.
    rule.onNodeWithTag("chat.onboarding.loading").assertExists()

    pages.complete(listOf(Page("Welcome"), Page("Terms")))
    rule.onNodeWithText("Welcome").assertExists()
    // The first page has no Back button, only a forward one.
    rule.onNodeWithText("Back").assertDoesNotExist()
    rule.onNodeWithText("Next").performClick()
    rule.onNodeWithText("Terms").assertExists()
    rule.onNodeWithText("Back").performClick()
    rule.onNodeWithText("Welcome").assertExists()
    rule.onNodeWithText("Next").performClick()
    // On the last of the two pages the forward button reads Finish; clicking it is what moves the
    // controller to Completed.
    rule.onNodeWithText("Finish").performClick()
    assertEquals(ComposeOnboardingControllerImpl.ComposeOnboardingState.Completed, controller.state.value)
  }

  @Test
  fun aPageHoldsNextBackAndMayRenameIt() {
    // The deferred is created already completed, so the screen skips the loading state.
    val pages = CompletableDeferred<List<OnboardingProvider.OnboardingPage>>(
      listOf(Page("Sign in", canGoOn = false, nextLabelOverride = "Continue"), Page("Done"))
    )
    val controller = controller(pages)
    rule.setContent { ChatOnboarding(controller) }
    // The first page blocks forward navigation and renames the button; clicking the disabled
    // "Continue" leaves the "Sign in" page in place.
    rule.onNodeWithText("Continue").assertIsNotEnabled().performClick()
    rule.onNodeWithText("Sign in").assertExists()
  }
}
