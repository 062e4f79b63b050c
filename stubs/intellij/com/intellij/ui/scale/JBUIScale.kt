// Stand-in for the IDE platform's JBUIScale (com.intellij): the stand-in draws at scale 1, the
// JVM's own HiDPI scaling aside.
package com.intellij.ui.scale

object JBUIScale {
  @JvmStatic fun scale(value: Int): Int = value
}
