package com.android.studio.ml.bot.ui

import com.intellij.openapi.Disposable
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope

/** Whose picture a [ProfilePicture] shows. */
enum class AvatarType {
  User,
}

/**
 * The round picture of an account, [size] pixels wide. The sign-in stand-in has no pictures to
 * load, so it draws a solid green disc for the [avatarType] User; [disposable] and [scope] are what
 * a loaded picture would be tied to.
 */
class ProfilePicture(
  private val size: Int,
  @Suppress("UNUSED_PARAMETER") disposable: Disposable,
  @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
) : JComponent() {
  var avatarType: AvatarType = AvatarType.User
    set(value) {
      field = value
      repaint()
    }

  init {
    preferredSize = Dimension(size, size)
    minimumSize = preferredSize
    maximumSize = preferredSize
  }

  override fun paintComponent(g: Graphics) {
    val g2 = g.create() as Graphics2D
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2.color = Color(0x3C, 0x8D, 0x5A)
      g2.fillOval(0, 0, size, size)
    } finally {
      g2.dispose()
    }
  }
}
