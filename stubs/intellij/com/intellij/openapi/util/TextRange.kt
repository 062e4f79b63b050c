// Stand-in for the IDE platform's TextRange (com.intellij): a range of offsets in a text, start
// inclusive, end exclusive.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int)
