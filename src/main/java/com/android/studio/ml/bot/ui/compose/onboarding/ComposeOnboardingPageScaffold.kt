/*
 * Lays out one onboarding page: the caller's content is centered at the top of a vertically
 * scrollable container, followed by a right-aligned row of navigation buttons. The next button's
 * label comes from the caller, or falls back to a finish or next message depending on whether this
 * is the last page.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.OnboardingButtonsRow
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

@Composable
fun ComposeOnboardingPageScaffold(
  canGoBack: Boolean,
  canGoForward: Boolean,
  isLastPage: Boolean,
  onBackClick: (() -> Unit),
  onNextClick: (() -> Unit),
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = PaddingValues(0.dp),
  onCancelClick: (() -> Unit)? = null,
  nextButtonLabel: String? = defaultNextButtonText(isLastPage),
  pageContent: @Composable () -> Unit,
) {
  // One scroll state drives both the container and its scrim, so the scrim follows the actual
  // scroll position.
  val contentScrollState = rememberScrollState()
  VerticallyScrollableContainer(
    modifier = modifier.verticalScrollScrim(contentScrollState, JewelTheme.globalColors.toolwindowBackground),
    scrollState = contentScrollState,
  ) {
    Column(
      modifier = Modifier.padding(contentPadding),
    ) {
      Box(modifier = Modifier.align(Alignment.CenterHorizontally)) {
        pageContent()
      }
      Spacer(Modifier.height(20.dp))
      // Navigation buttons are only offered when the corresponding direction is allowed.
      OnboardingButtonsRow(
        onNextClick = if (canGoForward) onNextClick else null,
        onBackClick = if (canGoBack) onBackClick else null,
        onCancelClick = onCancelClick,
        modifier = Modifier.align(Alignment.End),
        nextButtonText = nextButtonLabel ?: defaultNextButtonText(isLastPage)
      )
    }
  }
}

/**
 * For example, true yields the finish message and false yields the next message.
 */
private fun defaultNextButtonText(isLastPage: Boolean): String =
  if (isLastPage) {
    SmlBundle.message("sml.studiobot.onboarding.finish.text")
  } else {
    SmlBundle.message("sml.studiobot.onboarding.next.text")
  }
