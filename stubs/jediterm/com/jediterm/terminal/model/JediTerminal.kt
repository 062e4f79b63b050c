// Stand-in for the jediterm terminal emulator (com.jediterm): prints a program's output into a
// TerminalTextBuffer with cursor, wrapping, CR/LF, tabs and scrolling; of the escape sequences it
// honours cursor moves and erasing, and drops the rest (colours, titles) so none shows as text.
package com.jediterm.terminal.model

import com.jediterm.terminal.TerminalDisplay
import com.jediterm.terminal.TerminalMode
import kotlin.math.max
import kotlin.math.min

class JediTerminal(
  @Suppress("UNUSED_PARAMETER") display: TerminalDisplay,
  private val buffer: TerminalTextBuffer,
  @Suppress("UNUSED_PARAMETER") styleState: StyleState,
) {
  private enum class State { TEXT, ESCAPE, CHARSET, CSI, OSC, OSC_ESCAPE }

  private val modes = mutableSetOf<TerminalMode>()
  private var state = State.TEXT
  private val csiParameters = StringBuilder()
  private var x = 0
  private var y = 0

  fun setModeEnabled(mode: TerminalMode, enabled: Boolean) {
    if (enabled) modes += mode else modes -= mode
  }

  /** Runs [chars] of the program's output; a sequence may continue in the next call. */
  fun process(chars: String) {
    buffer.lock()
    try {
      chars.forEach(::process)
    } finally {
      buffer.unlock()
    }
  }

  private fun process(c: Char) {
    when (state) {
      State.TEXT -> when (c) {
        ESC -> state = State.ESCAPE
        '\r' -> x = 0
        '\n', '\u000B', '\u000C' -> {
          lineFeed()
          if (TerminalMode.AutoNewLine in modes) x = 0
        }
        '\b' -> x = max(0, min(x, buffer.width) - 1)
        '\t' -> x = min(buffer.width - 1, (x / 8 + 1) * 8)
        else -> if (c >= ' ') print(c)
      }
      State.ESCAPE -> state = when (c) {
        '[' -> State.CSI.also { csiParameters.setLength(0) }
        ']' -> State.OSC
        '(', ')', '*', '+' -> State.CHARSET
        else -> State.TEXT
      }
      State.CHARSET -> state = State.TEXT
      State.CSI -> if (c in '@'..'~') {
        state = State.TEXT
        csi(c)
      } else {
        csiParameters.append(c)
      }
      // An OSC ends with BEL or with ESC \.
      State.OSC -> if (c == BEL) state = State.TEXT else if (c == ESC) state = State.OSC_ESCAPE
      State.OSC_ESCAPE -> state = State.TEXT
    }
  }

  /** At the row's end the cursor waits; the next char wraps onto the next row first. */
  private fun print(c: Char) {
    if (x >= buffer.width) {
      buffer.markWrapped(y)
      lineFeed()
      x = 0
    }
    buffer.write(x, y, c)
    x++
  }

  private fun lineFeed() {
    if (y == buffer.height - 1) buffer.scrollUp() else y++
  }

  private fun csi(command: Char) {
    // Private sequences (`ESC [ ? 25 h`) carry a prefix; their numbers are not needed here.
    val numbers = csiParameters.split(';').map { it.trimStart('?', '>', '=').toIntOrNull() ?: 0 }
    fun count(index: Int) = numbers.getOrNull(index)?.takeIf { it > 0 } ?: 1
    val lastColumn = buffer.width - 1
    val lastRow = buffer.height - 1
    when (command) {
      'A' -> y = max(0, y - count(0))
      'B' -> y = min(lastRow, y + count(0))
      'C' -> x = min(lastColumn, x + count(0))
      'D' -> x = max(0, min(x, lastColumn) - count(0))
      'G' -> x = min(lastColumn, count(0) - 1)
      'H', 'f' -> {
        y = min(lastRow, count(0) - 1)
        x = min(lastColumn, count(1) - 1)
      }
      'K' -> eraseInLine(numbers[0])
      'J' -> {
        val rows = when (numbers[0]) {
          0 -> y + 1..lastRow
          1 -> 0 until y
          else -> 0..lastRow
        }
        if (numbers[0] != 2) eraseInLine(numbers[0])
        for (row in rows) buffer.erase(row, 0, buffer.width)
      }
    }
  }

  /** 0: from the cursor to the row's end, 1: from its start to the cursor, 2: the whole row. */
  private fun eraseInLine(mode: Int) {
    when (mode) {
      0 -> buffer.erase(y, x, buffer.width)
      1 -> buffer.erase(y, 0, min(x + 1, buffer.width))
      else -> buffer.erase(y, 0, buffer.width)
    }
  }

  private companion object {
    const val ESC = '\u001B'
    const val BEL = '\u0007'
  }
}
