// Stand-in for the jediterm terminal library's text model (com.jediterm): the screen's lines with
// the scrollback above them, the style state, and reading a selection's text.
package com.jediterm.terminal.model

import com.jediterm.core.compatibility.Point
import com.jediterm.terminal.TextStyle
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.max
import kotlin.math.min

/** The style that printed text takes; text is kept without styles here. */
class StyleState {
  private var defaultStyle = TextStyle.EMPTY
  private var current = TextStyle.EMPTY

  fun setDefaultStyle(style: TextStyle) {
    defaultStyle = style
  }

  /** Goes back to the default style. */
  fun reset() {
    current = defaultStyle
  }
}

/** Told after every change of a [TerminalTextBuffer]. */
fun interface TerminalModelListener {
  fun modelChanged()
}

/** One row: the chars written up to the last one (gaps are spaces), and whether it runs on. */
class TerminalLine {
  private val chars = StringBuilder()

  /** True when printing ran past the row's end into the next row. */
  var isWrapped = false
    internal set

  val text: String get() = chars.toString()

  internal fun write(column: Int, c: Char) {
    while (chars.length < column) chars.append(' ')
    if (column < chars.length) chars.setCharAt(column, c) else chars.append(c)
  }

  /** Erases columns [from] until [to]; erasing to the end leaves no cells there. */
  internal fun erase(from: Int, to: Int) {
    if (to >= chars.length) {
      if (from < chars.length) chars.setLength(from)
      if (from == 0) isWrapped = false
    } else {
      for (i in from until to) chars.setCharAt(i, ' ')
    }
  }
}

/**
 * The screen of [width] x [height] cells and up to [maxHistoryLines] lines of scrollback. Readers
 * and the emulator hold [lock] while they use it.
 */
class TerminalTextBuffer(
  val width: Int,
  val height: Int,
  @Suppress("UNUSED_PARAMETER") styleState: StyleState,
  private val maxHistoryLines: Int,
) {
  private val lock = ReentrantLock()
  private val listeners = CopyOnWriteArrayList<TerminalModelListener>()
  private val screen = MutableList(height) { TerminalLine() }
  private val history = ArrayDeque<TerminalLine>()

  val historyLinesCount: Int get() = history.size

  fun addModelListener(listener: TerminalModelListener) {
    listeners += listener
  }

  fun lock() = lock.lock()

  fun unlock() = lock.unlock()

  /** Row [y] of the screen, or of the scrollback when below 0 (-1 is its newest line). */
  fun getLine(y: Int): TerminalLine = if (y < 0) history[history.size + y] else screen[y]

  internal fun write(x: Int, y: Int, c: Char) = change { screen[y].write(x, c) }

  internal fun markWrapped(y: Int) = change { screen[y].isWrapped = true }

  internal fun erase(y: Int, from: Int, to: Int) = change { screen[y].erase(from, to) }

  /** Moves the top row into the scrollback, dropping its oldest line when full. */
  internal fun scrollUp() = change {
    history.addLast(screen.removeAt(0))
    if (history.size > maxHistoryLines) history.removeFirst()
    screen.add(TerminalLine())
  }

  private fun change(block: () -> Unit) {
    block()
    listeners.forEach { it.modelChanged() }
  }
}

object SelectionUtil {
  /**
   * The text from [start] to [end] (x columns, y rows). A row ends with a line break unless it is
   * wrapped into the next one or is the last, full row.
   */
  @JvmStatic
  fun getSelectionText(start: Point, end: Point, buffer: TerminalTextBuffer): String {
    val result = StringBuilder()
    for (y in start.y..end.y) {
      val line = buffer.getLine(y)
      val text = line.text
      val from = if (y == start.y) min(start.x, text.length) else 0
      val to = if (y == end.y) min(end.x, text.length) else text.length
      result.append(text, from, max(from, to))
      if (!line.isWrapped && y < end.y || buffer.width > text.length) result.append('\n')
    }
    return result.toString()
  }
}
