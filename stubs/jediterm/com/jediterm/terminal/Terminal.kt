// Stand-in for the jediterm terminal library (com.jediterm): the connector to a program, the data
// stream that reads its output, and the starter that feeds that output to the emulator.
package com.jediterm.terminal

import com.jediterm.core.typeahead.TerminalTypeAheadManager
import com.jediterm.terminal.model.JediTerminal
import java.util.concurrent.ExecutorService

/** The program side of a terminal: what it prints is read here. */
interface TtyConnector {
  /** Reads up to [length] chars into [buf] at [offset]; 0 or less at the end of the output. */
  fun read(buf: CharArray, offset: Int, length: Int): Int

  fun close()
}

/** The style of printed text. Only the plain style is used. */
class TextStyle {
  companion object {
    @JvmField val EMPTY = TextStyle()
  }
}

/** The modes of the emulator that change how input and output are handled. */
enum class TerminalMode {
  /** Alt with a key sends ESC before the key (key encoding). */
  AltSendsEscape,

  /** A line feed also returns the cursor to the first column. */
  AutoNewLine,
}

/** The view that shows the terminal. */
interface TerminalDisplay

/** The threads a terminal runs on. */
interface TerminalExecutorServiceManager {
  val unboundedExecutorService: ExecutorService

  /** Lets the submitted tasks finish and takes no more. */
  fun shutdownWhenAllExecuted()
}

/** The output of a [TtyConnector], chunk by chunk. */
class TtyBasedArrayDataStream(private val tty: TtyConnector) {
  private val buffer = CharArray(1024)

  /** The next chars the program printed, or null at the end of its output. */
  fun read(): String? {
    val count = tty.read(buffer, 0, buffer.size)
    return if (count <= 0) null else String(buffer, 0, count)
  }
}

/**
 * Runs a terminal session: [start] feeds the program's output to [terminal] until the output ends
 * or [close] is called. Type-ahead and the executors are taken as the library takes them; the
 * session runs on the caller's thread.
 */
class TerminalStarter(
  private val terminal: JediTerminal,
  private val tty: TtyConnector,
  private val dataStream: TtyBasedArrayDataStream,
  @Suppress("UNUSED_PARAMETER") typeAheadManager: TerminalTypeAheadManager,
  @Suppress("UNUSED_PARAMETER") executorServiceManager: TerminalExecutorServiceManager,
) {
  @Volatile private var closed = false

  /** Blocks while the program prints. */
  fun start() {
    while (!closed) {
      terminal.process(dataStream.read() ?: break)
    }
  }

  /** Stops the session and closes the connector, which also ends a read that waits. */
  fun close() {
    closed = true
    tty.close()
  }
}
