// Stand-in for the IDE platform's DialogWrapper (com.intellij): a plain modal Swing dialog with
// the subclass's center panel and an OK button that closes it.
package com.intellij.openapi.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Frame
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel

/**
 * A dialog of a project; a subclass calls [init] once, then the dialog can be shown. The stand-in
 * has no IDE frame to place it on, so the project is not used.
 */
abstract class DialogWrapper(@Suppress("UNUSED_PARAMETER") project: Project?) {
  private var centerPanel: JComponent? = null

  /** Builds the content; until then the dialog is empty. */
  protected open fun init() {
    centerPanel = createCenterPanel()
  }

  protected abstract fun createCenterPanel(): JComponent?

  /** Shows the dialog on the Swing thread and returns once it is closed. */
  fun show() {
    ApplicationManager.getApplication().invokeAndWait {
      val dialog = JDialog(null as Frame?, true)
      centerPanel?.let { dialog.contentPane.add(it, BorderLayout.CENTER) }
      val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
      buttons.add(JButton("OK").apply { addActionListener { dialog.dispose() } })
      dialog.contentPane.add(buttons, BorderLayout.SOUTH)
      dialog.pack()
      dialog.setLocationRelativeTo(null)
      dialog.isVisible = true
    }
  }
}
