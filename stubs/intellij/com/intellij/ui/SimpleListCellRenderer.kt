// Stand-in for the IDE platform's SimpleListCellRenderer (com.intellij): a list cell that shows one
// text per value, in the list's colours.
package com.intellij.ui

import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer

class SimpleListCellRenderer<T> private constructor(
  private val nullValue: String,
  private val getter: (T) -> String,
) : JLabel(), ListCellRenderer<T> {
  init {
    isOpaque = true
  }

  override fun getListCellRendererComponent(
    list: JList<out T>,
    value: T?,
    index: Int,
    isSelected: Boolean,
    cellHasFocus: Boolean,
  ): Component {
    text = value?.let(getter) ?: nullValue
    background = if (isSelected) list.selectionBackground else list.background
    foreground = if (isSelected) list.selectionForeground else list.foreground
    font = list.font
    return this
  }

  companion object {
    /** Shows [getter]'s text of each value, and [nullValue] for none. */
    @JvmStatic fun <T> create(nullValue: String, getter: (T) -> String): SimpleListCellRenderer<T> =
      SimpleListCellRenderer(nullValue, getter)
  }
}
