// Stand-in for the Jewel UI library's IDE bridge (org.jetbrains.jewel): reads sizes, insets and colours
// of the Swing look and feel (UIManager keys) as Compose values.
package org.jetbrains.jewel.bridge

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import javax.swing.UIManager

/** The Int under [key] in dp, or [Dp.Unspecified] when the key holds no Int. */
fun retrieveIntAsDpOrUnspecified(key: String): Dp = (UIManager.get(key) as? Int)?.dp ?: Dp.Unspecified

/** The Int under [key] in dp, else [default]; with neither, the key is a required one and this throws. */
fun retrieveIntAsDp(key: String, default: Dp? = null): Dp =
  (UIManager.get(key) as? Int)?.dp ?: default ?: error("Key '$key' not found in the look and feel")

/** The Insets under [key] as padding (left is start), else [default]; with neither, this throws. */
fun retrieveInsetsAsPaddingValues(key: String, default: PaddingValues? = null): PaddingValues =
  UIManager.getInsets(key)?.let { PaddingValues(it.left.dp, it.top.dp, it.right.dp, it.bottom.dp) }
    ?: default ?: error("Key '$key' not found in the look and feel")

/** Swing keeps arcs (diameters), so the corner size is half the Int under [key]; else [default]. */
fun retrieveArcAsCornerSizeOrDefault(key: String, default: CornerSize): CornerSize =
  (UIManager.get(key) as? Int)?.let { CornerSize((it / 2f).dp) } ?: default

/** The same colour for Compose; reads the colour's components, so a colour that refuses them throws. */
fun java.awt.Color.toComposeColor(): Color = Color(red, green, blue, alpha)
