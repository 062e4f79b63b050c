/*
 * Feeds fixed output into TerminalState through a TtyConnector and checks the text it keeps:
 * lines, wrapping, carriage returns, escape sequences, the scrollback limit and a second
 * connector. Output hands over its string in reads as large as the buffer allows, returns -1 at
 * the end and releases a latch, which run awaits before any text is read.
 */
package com.android.studio.ml.bot.agents.tools.execute

import com.jediterm.terminal.TtyConnector
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TerminalStateTest {
  /** Prints [output], as much as each read takes, then ends. */
  private class Output(private val output: String) : TtyConnector {
    private var sent = 0
    val ended = CountDownLatch(1)
    var closed = false

    override fun read(buf: CharArray, offset: Int, length: Int): Int {
      // The end-of-stream read is the one that counts the latch down, so waiting on it means every
      // char was already handed over.
      if (sent == output.length) return -1.also { ended.countDown() }
      // Copies no more than the buffer's room or what is left: 8 chars into a 5-char buffer take a
      // read of 5 and then one of 3.
      val count = minOf(length, output.length - sent)
      output.toCharArray(buf, offset, sent, sent + count)
      sent += count
      return count
    }

    override fun close() {
      closed = true
    }
  }

  private fun TerminalState.run(output: String): Output =
    Output(output).also {
      connect(it)
      assertTrue(it.ended.await(10, TimeUnit.SECONDS))
    }

  private fun capture(columns: Int, lines: Int, output: String) =
    TerminalState(columns, lines).run { run(output); getAllText().also { close() } }

  @Test
  fun `captures the printed lines with those scrolled off the screen`() {
    val terminal = TerminalState(10, 3)
    terminal.run("a\nb\nc\nd\n")
    // On a 3-row screen, a and b have moved into scrollback while c, d and an empty row fill the
    // screen; each of the five lines ends in a newline.
    assertEquals("a\nb\nc\nd\n\n", terminal.getAllText())
    assertTrue(terminal.display.contentVersion > 0)
    terminal.close()
  }

  @Test
  fun `wraps long lines, returns on CR and hides escape sequences`() {
    // 8 chars on 5 columns wrap onto a second row, yet come back joined as one line, followed by
    // the empty third row.
    assertEquals("abcdefgh\n\n", capture(5, 3, "abcdefgh"))
    assertEquals("abcde\n\n\n", capture(5, 3, "abcde\n"))
    // CR returns to column 0 so X overwrites a, and CR LF then starts the next line.
    assertEquals("Xb\nc\n\n", capture(5, 3, "ab\rX\r\nc"))
    assertEquals("red\n\n", capture(5, 2, "\u001B[31mred\u001B[0m\u001B]0;title\u0007"))
    // ESC[K clears from the cursor to the line's end, removing the "it" left from "wait" after
    // "ok" is written.
    assertEquals("ok\n\n", capture(5, 2, "wait\rok\u001B[K"))
  }

  @Test
  fun `keeps at most 1000 lines of scrollback`() {
    // 1100 numbered lines on 3 rows: the 1000 kept scrollback lines are 98 to 1097, the screen
    // holds 1098, 1099 and an empty row, and those 1003 lines give 1003 newlines.
    val text = capture(10, 3, (0 until 1100).joinToString("") { "$it\n" })
    assertTrue(text.startsWith("98\n99\n"))
    assertTrue(text.endsWith("1099\n\n"))
    assertEquals(1003, text.count { it == '\n' })
  }

  @Test
  fun `ignores a second connector and closes the first`() {
    val terminal = TerminalState(10, 3)
    val first = terminal.run("one")
    val second = Output("two")
    // A connect while a connector is set is ignored: the text still comes from the first one,
    // dispose closes only the first, and terminalStarter is cleared.
    terminal.connect(second)
    assertEquals("one\n\n\n", terminal.getAllText())
    terminal.dispose()
    assertTrue(first.closed)
    assertFalse(second.closed)
    assertNull(terminal.terminalStarter)
  }
}
