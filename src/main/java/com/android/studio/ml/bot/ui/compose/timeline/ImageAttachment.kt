package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ui.compose.LoadablePainter
import kotlinx.coroutines.flow.StateFlow

/** An image attached to a chat message; [painter] follows its loading. */
class ImageAttachment(val painter: StateFlow<LoadablePainter>)
