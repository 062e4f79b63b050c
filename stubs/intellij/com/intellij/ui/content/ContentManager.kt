// Stand-in for the IDE platform's tool-window contents (com.intellij): a tool window's tabs, each
// with the name it shows and its component, and which one is selected.
package com.intellij.ui.content

import javax.swing.JComponent

/** One tab of a tool window. */
class Content(val displayName: String, val component: JComponent? = null)

/** The tabs of one tool window. */
class ContentManager {
  private val tabs = mutableListOf<Content>()

  val contents: Array<Content> get() = tabs.toTypedArray()

  fun addContent(content: Content) {
    tabs += content
    // As in the IDE, the first tab added is the selected one.
    if (selectedContent == null) selectedContent = content
  }

  var selectedContent: Content? = null
    private set

  fun setSelectedContent(content: Content, requestFocus: Boolean) {
    selectedContent = content
  }
}
