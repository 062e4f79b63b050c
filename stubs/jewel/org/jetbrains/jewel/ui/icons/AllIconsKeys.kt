// Stand-in for the Jewel UI library's keys of the IDE's own icons (org.jetbrains.jewel); the images are
// plain placeholders under src/main/resources/icons/jewel.
package org.jetbrains.jewel.ui.icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/** Keys of the IDE's general icons that the plug-in shows. */
object AllIconsKeys {
  object General {
    val GreenCheckmark = IntelliJIconKey("icons/jewel/greenCheckmark.png")
    val Error = IntelliJIconKey("icons/jewel/error.png")
    val Warning = IntelliJIconKey("icons/jewel/warning.png")
  }

  object FileTypes {
    val Image = IntelliJIconKey("icons/jewel/image.png")
  }
}
