// Stand-in for the IDE platform's BrowserUtil (com.intellij): opens a web address in the desktop's
// browser, when there is a desktop.
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger
import java.awt.Desktop
import java.net.URI

object BrowserUtil {
  @JvmStatic fun browse(url: String) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      Desktop.getDesktop().browse(URI(url))
    } else {
      Logger.getInstance(BrowserUtil::class.java).info("No browser to open $url")
    }
  }
}
