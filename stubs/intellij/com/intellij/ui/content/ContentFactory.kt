// Stand-in for the IDE platform's ContentFactory (com.intellij): makes the tabs of tool windows.
package com.intellij.ui.content

import javax.swing.JComponent

/** Makes tabs. */
class ContentFactory {
  /** A tab named [displayName] that shows [component]; tabs here are never locked. */
  fun createContent(component: JComponent?, displayName: String?, @Suppress("UNUSED_PARAMETER") isLockable: Boolean) =
    Content(displayName.orEmpty(), component)

  companion object {
    private val instance = ContentFactory()

    @JvmStatic fun getInstance(): ContentFactory = instance
  }
}
