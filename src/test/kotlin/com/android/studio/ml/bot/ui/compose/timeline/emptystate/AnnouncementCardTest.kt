/*
 * Renders AnnouncementCard from an AnnouncementCardInformation whose title, icon key and markdown
 * body are given, and whose trailing lambda receives the URL of any clicked link. The test checks
 * that the title is shown, that clicking the markdown node passes the single link's target to that
 * lambda, and that the button described as "Dismiss" calls onDismiss exactly once.
 * MutableTransitionState(true) starts the card already visible.
 */
package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.android.studio.ml.AnnouncementCardInformation
import com.android.studio.ml.bot.ui.compose.LayoutTags
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class AnnouncementCardTest {
  @get:Rule val rule = createComposeRule()

  @Test
  fun showsTheAnnouncementAndPassesOnLinksAndDismissal() {
    val urls = mutableListOf<String>()
    var dismissed = 0
    // The markdown holds one link, so any click on the rendered body hands the lambda that link's
    // URL.
    val info = AnnouncementCardInformation("New models", AllIconsKeys.General.Warning, "[Release notes](https://example.test/notes)") { urls += it }
    rule.setContent { AnnouncementCard(info, MutableTransitionState(true), delay = 0, onDismiss = { dismissed++ }) }
    rule.onNodeWithText("New models").assertExists()
    // The markdown has a tag of its own, so the click lands on the rendered body and its only
    // link.
    rule.onNodeWithTag(LayoutTags.Timeline.Content.EmptyState.AnnouncementCard.markdown).performClick()
    assertEquals(listOf("https://example.test/notes"), urls)
    rule.onNodeWithContentDescription("Dismiss").performClick()
    assertEquals(1, dismissed)
  }
}
