package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.AnnouncementCardInformation
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags
import icons.SmlIconsCompose
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InlineInformationBanner

/**
 * Displays an announcement as an inline information banner.
 *
 * @param information The [AnnouncementCardInformation] that determines the look of this card.
 * @param visibilityState The [TransitionState] for the visibility of the card.
 * @param delay The delay in milliseconds before the fade animation starts.
 * @param onDismiss The function that is invoked when the dismiss button is clicked.
 */
@Composable
fun AnnouncementCard(
    information: AnnouncementCardInformation,
    visibilityState: TransitionState<Boolean>,
    delay: Int,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller owns visibilityState; changing its target state drives the fade in either
    // direction.
    val transition = rememberTransition(visibilityState, "announcementCardTransition")

    // The same tween applies to fading in and out, so both wait `delay` ms and then take 200 ms.
    // For example, with delay = 300 the card reaches full opacity 500 ms after the state's target
    // changes.
    val alpha by transition.animateFloat(
        transitionSpec = { tween(durationMillis = 200, delayMillis = delay, easing = LinearEasing) },
        label = "FloatAnimation"
    ) {
        // Visible maps to fully opaque and hidden to fully transparent.
        when (it) {
            true -> 1f
            false -> 0f
        }
    }

    // Alpha only affects drawing, so at 0 the banner still keeps its layout space. With no icon in
    // information, the banner gets no icon slot.
    InlineInformationBanner(
        modifier = modifier.alpha(alpha).testTag(LayoutTags.Timeline.Content.EmptyState.AnnouncementCard.root),
        title = information.title,
        icon = information.icon?.let { icon ->
            { Icon(icon, contentDescription = null) }
        },
        iconActions = {
            iconAction(
                icon = SmlIconsCompose.dismiss,
                contentDescription = SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
                onClick = onDismiss,
            )
        },
        content = {
            Markdown(
                markdown = information.markdown,
                onUrlClick = information.onUrlClick,
                modifier = Modifier.testTag(LayoutTags.Timeline.Content.EmptyState.AnnouncementCard.markdown),
            )
        }
    )
}
