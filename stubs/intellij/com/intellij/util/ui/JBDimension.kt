// Stand-in for the IDE platform's JBDimension (com.intellij): a size; the stand-in does not scale for the screen.
package com.intellij.util.ui

import java.awt.Dimension

class JBDimension(width: Int, height: Int) : Dimension(width, height)
