// Stand-in for the Jewel UI library's CSS gradient (org.jetbrains.jewel): a linear gradient given the way
// CSS gives one, by an angle.
package org.jetbrains.jewel.ui.graphics

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * A gradient along a line at [degrees] (CSS: 0 points up, 90 to the right) that spans the drawn box.
 * The line is [spreadMethod] times that long and repeats beyond it; [startOffset] shifts it by that
 * fraction of the box's width and height, so animating it sweeps the colours across.
 */
fun Brush.Companion.cssLinearGradient(
  degrees: Double,
  colors: List<Color>,
  colorStops: List<Float>,
  spreadMethod: Float,
  startOffset: Offset,
): Brush = object : ShaderBrush() {
  override fun createShader(size: Size): Shader {
    val rad = Math.toRadians(degrees)
    val dir = Offset(sin(rad).toFloat(), -cos(rad).toFloat())
    val length = (abs(size.width * dir.x) + abs(size.height * dir.y)) * spreadMethod
    val center = Offset(size.width / 2 + startOffset.x * size.width, size.height / 2 + startOffset.y * size.height)
    return LinearGradientShader(center - dir * (length / 2), center + dir * (length / 2), colors, colorStops, TileMode.Repeated)
  }
}
