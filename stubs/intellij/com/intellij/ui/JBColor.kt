// Stand-in for the IDE platform's JBColor (com.intellij): theme colours by key, read from Swing's UIManager.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

/** A colour of the IDE theme. */
open class JBColor(rgb: Int) : Color(rgb, true) {
  companion object {
    /** The theme colour under [colorId] (a UIManager colour key), else [default]. */
    @JvmStatic
    fun get(colorId: String, default: Color): Color = UIManager.getColor(colorId) ?: default

    /**
     * A default for [get] that marks "no such key": reading its value throws [AssertionError], so a
     * caller can tell a missing key from a real colour.
     */
    @JvmStatic
    fun marker(name: String): JBColor = object : JBColor(0) {
      override fun getRGB(): Int = throw AssertionError("JBColor marker: $name")
      override fun toString(): String = name
    }
  }
}
