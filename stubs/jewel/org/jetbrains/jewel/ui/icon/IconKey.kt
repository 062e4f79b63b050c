// Stand-in for the Jewel UI library's icon keys (org.jetbrains.jewel): a key names an icon image on the
// class path.
package org.jetbrains.jewel.ui.icon

/** Names an icon. */
interface IconKey {
  /** The class-path resource of the icon's image. */
  val path: String
}

/** An icon of the IDE, by its resource path. */
data class IntelliJIconKey(override val path: String) : IconKey
