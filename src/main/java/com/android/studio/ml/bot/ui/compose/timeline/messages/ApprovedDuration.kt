package com.android.studio.ml.bot.ui.compose.timeline.messages

/** How long an approval given in the permission panel lasts. */
enum class ApprovedDuration {
  PermanentForProject,
  SingleTransaction,
}
