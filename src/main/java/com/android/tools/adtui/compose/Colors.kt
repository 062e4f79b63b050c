package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import com.intellij.ui.JBColor
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Retrieves a color from the JBColor palette based on the current theme.
 *
 * This function attempts to retrieve colors using the IntelliJ JBColor system, which respects
 * the current IntelliJ theme. If the primary [key] doesn't exist, it falls back to the [darkFallbackKey]
 * or [lightFallbackKey]. If neither exists, it returns the provided [darkDefault] or [lightDefault].
 *
 * @param key The primary JBColor key to search for
 * @param darkFallbackKey Optional fallback key to try if primary key fails (dark theme)
 * @param darkDefault The final fallback color if all keys fail (dark theme)
 * @param lightFallbackKey Optional fallback key to try if primary key fails (light theme)
 * @param lightDefault The final fallback color if all keys fail (light theme)
 * @return The resolved Compose Color
 */
@Composable
fun rememberColor(
  key: String,
  darkFallbackKey: String?,
  darkDefault: Color,
  lightFallbackKey: String?,
  lightDefault: Color,
): Color {
  val isDark = JewelTheme.isDark
  val name = JewelTheme.name
  // Keyed on both name and isDark, so the color is looked up again on any theme change. Keyed on
  // isDark alone, switching between two dark themes would keep the old color.
  return remember(name, isDark) {
    if (isDark) {
      retrieveColor(key,darkFallbackKey, darkDefault)
    }
    else {
      retrieveColor(key, lightFallbackKey, lightDefault)
    }
  }
}

/**
 * Attempts to retrieve a color from the JBColor palette with fallback support.
 */
internal fun retrieveColor(key: String, fallbackKey: String?, default: Color): Color {
  // Color.Unspecified marks a missing key. Any specified color from the primary key ends the
  // search.
  val primaryColor = retrieveColorStrictOrUnspecified(key)
  if (primaryColor.isSpecified) return primaryColor

  // Try fallback key if provided
  if (fallbackKey != null) {
    // A fallback key is looked up only when the primary key is absent. A null fallback goes
    // straight to the default.
    val fallbackColor = retrieveColorStrictOrUnspecified(fallbackKey)
    if (fallbackColor.isSpecified) return fallbackColor
  }

  // Fall back to default
  return default
}

/**
 * Retrieves a strict color from JBColor or returns Color.Unspecified if key not found.
 * Unlike JBColor.namedColor which returns Gray.TRANSPARENT for missing keys,
 * JBColor.get throws AssertionError for unregistered keys.
 */
private fun retrieveColorStrictOrUnspecified(key: String): Color = try {
  // The marker default is what produces the AssertionError for a missing key, which is caught
  // below and turned into Color.Unspecified.
  val jbColor = JBColor.get(key, JBColor.marker("JEWEL_JBCOLOR_MARKER"))
  jbColor.toComposeColor()
}
catch (e: AssertionError) {
  // JBColor throws AssertionError when key is not found
  // Return Unspecified so fallback logic in retrieveColor() can handle the default value
  Color.Unspecified
}
