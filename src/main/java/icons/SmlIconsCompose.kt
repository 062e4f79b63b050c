package icons

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/** Icons of the chat UI, for Compose. The images are plain placeholders. */
object SmlIconsCompose {
  /** Closes a card or banner. */
  val dismiss: IconKey = IntelliJIconKey("icons/sml/dismiss.png")
}
