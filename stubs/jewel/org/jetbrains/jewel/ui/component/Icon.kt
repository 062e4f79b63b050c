// Stand-in for the Jewel UI library's Icon (org.jetbrains.jewel): draws the image that an icon key names.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.skia.Image as SkiaImage

/** The icon [key] names, 16dp unless [modifier] sizes it. */
@Composable
fun Icon(key: IconKey, contentDescription: String?, modifier: Modifier = Modifier) {
  val painter = remember(key.path) { loadIcon(key.path) }
  Image(painter, contentDescription, modifier.size(16.dp))
}

private val icons = ConcurrentHashMap<String, Painter>()

private fun loadIcon(path: String): Painter = icons.getOrPut(path) {
  val bytes = IconKey::class.java.classLoader.getResourceAsStream(path)?.use { it.readBytes() }
    ?: error("No icon image at '$path' on the class path")
  BitmapPainter(SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap())
}
