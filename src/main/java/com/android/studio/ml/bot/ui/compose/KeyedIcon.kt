package com.android.studio.ml.bot.ui.compose

import org.jetbrains.jewel.ui.icon.IconKey

/** An icon that the Compose UI draws by its key (see [components.KnownIcon]). */
data class KeyedIcon(val key: IconKey)
