/*
 * Renders a message's image attachments as a wrapping row of previews. Each preview shows a
 * spinner, the loaded image or a placeholder icon, depending on its painter's loading state.
 * MessageImageAttachments adds one ImagePreview per attachment and derives each preview's test tag
 * from its list index. Each preview observes its attachment's painter state and recomposes as
 * loading moves on.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.LoadablePainter

import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun MessageImageAttachments(
  attachments: List<ImageAttachment>,
  tag: LayoutTags.Timeline.Content.History.Message.Attachments,
  modifier: Modifier = Modifier
) {
  FlowRow(
    modifier = modifier.testTag(tag.root),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp)
  ) {
    // Previews keep list order, and the index gives each a distinct tag; for example, the third
    // attachment gets imageWithIndex(2).
    attachments.forEachIndexed { idx, attachment ->
      ImagePreview(attachment, tag.imageWithIndex(idx))
    }
  }
}

@Composable
private fun ImagePreview(
  image: ImageAttachment,
  tag: LayoutTags.Timeline.Content.History.Message.Attachments.ImageAttachment,
  modifier: Modifier = Modifier
) {
  // Height stays between 64 and 128 dp while width fills the row, so previews stack one per line.
  Box(
    modifier
      .heightIn(64.dp, 128.dp)
      .fillMaxWidth()
      .testTag(tag.root),
    contentAlignment = Alignment.TopStart
  ) {
    val loadablePainter by image.painter.collectAsState()

    // Any state other than these three renders nothing inside the box.
    when (loadablePainter) {
      is LoadablePainter.Loading -> {
        CircularProgressIndicator(Modifier.testTag(tag.loadingIndicator))
      }

      is LoadablePainter.Loaded -> {
        // The explicit cast is needed because a delegated property cannot be smart-cast.
        Image(
          (loadablePainter as LoadablePainter.Loaded).painter,
          contentDescription = null,
          modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .testTag(tag.loadedImage)
        )
      }

      is LoadablePainter.Failed -> {
        Icon(
          AllIconsKeys.FileTypes.Image,
          null,
          modifier = Modifier.testTag(tag.errorPlaceholder)
        )
      }

      else -> {}
    }
  }
}
