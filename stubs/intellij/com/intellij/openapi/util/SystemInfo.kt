// Stand-in for the IDE platform's SystemInfo (com.intellij): which operating system this runs on.
package com.intellij.openapi.util

/** The operating system, from the JVM's `os.name`. */
object SystemInfo {
  private val osName = System.getProperty("os.name").lowercase()

  @JvmField val isWindows: Boolean = osName.startsWith("windows")
  @JvmField val isMac: Boolean = osName.startsWith("mac")
  @JvmField val isLinux: Boolean = osName.startsWith("linux")
}
