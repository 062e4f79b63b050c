// Stand-in for the IDE platform's JBLabel (com.intellij): a plain Swing label.
package com.intellij.ui.components

import javax.swing.JLabel

open class JBLabel : JLabel()
