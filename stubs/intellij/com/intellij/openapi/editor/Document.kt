// Stand-in for the IDE platform's Document (com.intellij): the editable text of a file, over a text
// buffer, with lines separated by '\n'.
package com.intellij.openapi.editor

import com.intellij.openapi.util.TextRange

class Document(text: CharSequence) {
  private val buffer = StringBuilder(text)
  private var lineStarts = computeLineStarts()

  /** Grows with every change, so that a stale copy can be told from the current text. */
  var modificationStamp: Long = 0L
    private set

  val text: String get() = buffer.toString()
  val textLength: Int get() = buffer.length

  /** The number of lines; a text ending with '\n' has an empty last line after it. */
  val lineCount: Int get() = lineStarts.size

  fun getText(range: TextRange): String = buffer.substring(range.startOffset, range.endOffset)

  fun getLineStartOffset(line: Int): Int = lineStarts[line]

  /** The end of [line], before its line separator. */
  fun getLineEndOffset(line: Int): Int = if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else buffer.length

  /** The zero-based line that holds [offset]. */
  fun getLineNumber(offset: Int): Int = lineStarts.binarySearch(offset).let { if (it >= 0) it else -it - 2 }

  fun setText(text: CharSequence) = replaceString(0, buffer.length, text)

  fun replaceString(startOffset: Int, endOffset: Int, text: CharSequence) {
    buffer.replace(startOffset, endOffset, text.toString())
    lineStarts = computeLineStarts()
    modificationStamp++
  }

  private fun computeLineStarts(): IntArray =
    (listOf(0) + buffer.indices.filter { buffer[it] == '\n' }.map { it + 1 }).toIntArray()
}
