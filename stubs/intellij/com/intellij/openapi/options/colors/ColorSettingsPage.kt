// Stand-in for the IDE platform's ColorSettingsPage (com.intellij): a page of the colour settings,
// registered on the `com.intellij.colorSettingsPage` extension point.
package com.intellij.openapi.options.colors

import com.intellij.openapi.extensions.ExtensionPointName

/** One page of the editor colour settings. */
interface ColorSettingsPage {
  companion object {
    @JvmField val EP_NAME: ExtensionPointName<ColorSettingsPage> = ExtensionPointName.create("com.intellij.colorSettingsPage")
  }
}
