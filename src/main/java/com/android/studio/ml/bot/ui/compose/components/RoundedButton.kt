/*
 * Supplies two pill-shaped Jewel buttons, a default and an outlined variant, that share one style
 * builder. Each reads its base style from JewelTheme and passes it to rememberRoundedButtonStyle.
 * It then hands the result to the matching Jewel button, along with the caller's click handler,
 * modifier, enabled flag and content.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

/**
 * A DefaultButton with a pill (fully rounded) shape.
 */
@Composable
fun RoundedDefaultButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The theme style is read on every recomposition, and the helper uses it as a remember key, so
    // a theme change rebuilds the rounded style.
    val baseStyle = JewelTheme.defaultButtonStyle
    val roundedStyle = rememberRoundedButtonStyle(baseStyle)
    DefaultButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        style = roundedStyle,
        content = { content() },
    )
}

/**
 * An OutlinedButton with a pill (fully rounded) shape.
 */
@Composable
fun RoundedOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Same flow as the default button, starting from the outlined style instead.
    val baseStyle = JewelTheme.outlinedButtonStyle
    val roundedStyle = rememberRoundedButtonStyle(baseStyle)
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        style = roundedStyle,
        content = { content() },
    )
}

/**
 * Replaces the button's corner size with a constant that guarantees a pill shape
 * regardless of button height, and sets its padding and minimum height.
 */
@Composable
private fun rememberRoundedButtonStyle(baseStyle: ButtonStyle): ButtonStyle {
    val baseMetrics = baseStyle.metrics

    // Keyed on the base metrics, so the new metrics are rebuilt only when those change. Minimum
    // width, border width and focus outline expansion carry over; minimum height is fixed at 32
    // dp.
    val roundedMetrics = remember(baseMetrics) {
        // The integer CornerSize is a percentage of the shape's size, so the rounding follows the
        // button's height rather than a fixed dp radius.
        ButtonMetrics(
            cornerSize = CornerSize(100),
            padding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            minSize = DpSize(baseMetrics.minSize.width, 32.dp),
            borderWidth = baseMetrics.borderWidth,
            focusOutlineExpand = baseMetrics.focusOutlineExpand,
        )
    }

    // Keyed on both the base style and the new metrics, so colors and focus outline alignment
    // follow the theme while only the metrics are replaced.
    return remember(baseStyle, roundedMetrics) {
        ButtonStyle(
            colors = baseStyle.colors,
            metrics = roundedMetrics,
            focusOutlineAlignment = baseStyle.focusOutlineAlignment,
        )
    }
}
