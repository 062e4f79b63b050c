// Stand-in for the IDE platform's JBScrollPane (com.intellij): a plain Swing scroll pane.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

class JBScrollPane(view: Component) : JScrollPane(view)
