/*
 * Wires a JediTerm terminal model to a Compose display. A fixed-size text buffer keeping 1000
 * history lines reports each change to the display, and the JediTerminal writes interpreted output
 * into that buffer. connect() attaches one TTY connector and runs a TerminalStarter read loop on a
 * background executor. close() or dispose() then closes the starter, the connector and the
 * executors in that order.
 */
package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.runtime.Stable

import com.intellij.openapi.Disposable
import com.jediterm.core.typeahead.TerminalTypeAheadManager
import com.jediterm.terminal.TerminalMode
import com.jediterm.terminal.TerminalStarter
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.TtyBasedArrayDataStream
import com.jediterm.terminal.TtyConnector
import com.jediterm.terminal.model.JediTerminal
import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalTextBuffer

@Stable
class TerminalState(val columns: Int, val lines: Int) : Disposable {
    val styleState = StyleState()
    val textBuffer: TerminalTextBuffer
    val display: ComposeTerminalDisplay
    val terminal: JediTerminal

    private val typeAheadManager: TerminalTypeAheadManager

    val executorServiceManager = ComposeExecutorServiceManager()
    val keyEncoder = ComposeKeyEncoder()

    private var ttyConnector: TtyConnector? = null
    var terminalStarter: TerminalStarter? = null

    init {
        // Sets the default style on the shared style state before the buffer and terminal are
        // built on it.
        updateTheme()
        
        textBuffer = TerminalTextBuffer(columns, lines, styleState, 1000)
        
        // Compose Display
        display = ComposeTerminalDisplay()
        
        // Every buffer change marks the display content invalid so it redraws.
        textBuffer.addModelListener {
            display.invalidateContent()
        }

        terminal = JediTerminal(display, textBuffer, styleState)
        
        terminal.setModeEnabled(TerminalMode.AltSendsEscape, true)
        terminal.setModeEnabled(TerminalMode.AutoNewLine, true)

        typeAheadManager = TerminalTypeAheadManager(NoOpTypeAheadTerminalModel)
    }

    fun updateTheme() {
        styleState.setDefaultStyle(TextStyle.EMPTY)
        styleState.reset()
    }

    fun connect(ttyConnector: TtyConnector) {
        // Calls made while a starter exists are ignored, so only the first connector is used.
        if (this.terminalStarter != null) return
        this.ttyConnector = ttyConnector

        val starter = TerminalStarter(
            terminal,
            ttyConnector,
            TtyBasedArrayDataStream(ttyConnector),
            typeAheadManager,
            executorServiceManager
        )
        this.terminalStarter = starter

        // Run the terminal read loop on the unbounded executor
        executorServiceManager.unboundedExecutorService.submit(Runnable {
            try {
                starter.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    fun getAllText(): String {
        textBuffer.lock()
        try {
            // Negative rows address history, so with 200 history lines the selection starts at (0,
            // -200) and ends on the last screen row.
            return com.jediterm.terminal.model.SelectionUtil.getSelectionText(
                com.jediterm.core.compatibility.Point(0, -textBuffer.historyLinesCount),
                com.jediterm.core.compatibility.Point(textBuffer.width, textBuffer.height - 1),
                textBuffer
            )
        } finally {
            textBuffer.unlock()
        }
    }

    fun close() {
        // The starter is closed before the connector it reads from, and nulling both makes a
        // repeated close() skip them.
        terminalStarter?.close()
        terminalStarter = null
        ttyConnector?.close()
        ttyConnector = null
        executorServiceManager.shutdownWhenAllExecuted()
    }

    override fun dispose() {
        close()
    }
}
