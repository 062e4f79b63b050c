// Stand-in for the IDE platform's HoverHyperlinkLabel (com.intellij): a link-coloured label,
// underlined under the mouse, that tells hyperlink listeners of hover and click.
package com.intellij.ui

import java.awt.Color
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.font.TextAttribute
import javax.swing.JLabel
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

/**
 * Mouse entry and exit toggle the font's underline and fire ENTERED or EXITED, and a click fires
 * ACTIVATED; each event has a null URL.
 */
class HoverHyperlinkLabel(text: String) : JLabel(text) {
  private val listeners = mutableListOf<HyperlinkListener>()

  init {
    foreground = Color(0x2F, 0x65, 0xCA)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addMouseListener(object : MouseAdapter() {
      override fun mouseEntered(e: MouseEvent) {
        font = font.deriveFont(mapOf(TextAttribute.UNDERLINE to TextAttribute.UNDERLINE_ON))
        fire(HyperlinkEvent.EventType.ENTERED)
      }

      override fun mouseExited(e: MouseEvent) {
        font = font.deriveFont(mapOf(TextAttribute.UNDERLINE to -1))
        fire(HyperlinkEvent.EventType.EXITED)
      }

      override fun mouseClicked(e: MouseEvent) = fire(HyperlinkEvent.EventType.ACTIVATED)
    })
  }

  fun addHyperlinkListener(listener: HyperlinkListener) {
    listeners += listener
  }

  private fun fire(type: HyperlinkEvent.EventType) {
    val event = HyperlinkEvent(this, type, null)
    listeners.forEach { it.hyperlinkUpdate(event) }
  }
}
