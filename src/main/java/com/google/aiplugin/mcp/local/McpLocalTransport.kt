/*
 * Connects an MCP client and server inside one process through two buffered channels, one for each
 * direction. createTransportPair wires two InProcessTransport instances crosswise, so whatever one
 * sends the other reads, and both share the given coroutine scope. On start, each transport
 * launches a coroutine that passes incoming messages to its message handler until its input
 * channel closes or the job is cancelled, then fires its close handler. Closing a transport
 * cancels its reader and closes its output channel, which ends the peer's loop once the buffered
 * messages are drained.
 */
package com.google.aiplugin.mcp.local

import io.modelcontextprotocol.kotlin.sdk.JSONRPCMessage
import io.modelcontextprotocol.kotlin.sdk.shared.AbstractTransport
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class McpLocalTransport {

  /**
   * BUFFERED makes send suspend only after the channel's default buffer capacity is full.
   */
  private val clientToServerChannel = Channel<JSONRPCMessage>(Channel.BUFFERED)
  private val serverToClientChannel = Channel<JSONRPCMessage>(Channel.BUFFERED)

  fun createTransportPair(
    coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
  ): Pair<Transport, Transport> {
    val clientTransport =
      InProcessTransport(
        outputChannel = clientToServerChannel,
        inputChannel = serverToClientChannel,
        coroutineScope = coroutineScope,
      )

    val serverTransport =
      InProcessTransport(
        outputChannel = serverToClientChannel,
        inputChannel = clientToServerChannel,
        coroutineScope = coroutineScope,
      )

    return Pair(clientTransport, serverTransport)
  }

  class InProcessTransport(
    private val outputChannel: Channel<JSONRPCMessage>,
    private val inputChannel: Channel<JSONRPCMessage>,
    private val coroutineScope: CoroutineScope,
  ) : AbstractTransport() {

    private var job: Job? = null

    override suspend fun start() {
      job =
        coroutineScope.launch {
          try {
            // The loop ends normally once the channel is closed and every buffered message has
            // been received.
            for (message in inputChannel) {
              _onMessage.invoke(message)
            }
          } catch (e: Exception) {
            // Coroutine cancellation on the JVM throws this same exception type, so cancelling
            // through close is not reported as an error.
            if (e !is CancellationException) {
              _onError.invoke(e)
            }
          } finally {
            // The close handler runs on every exit path: drained input, cancellation or error.
            _onClose.invoke()
          }
        }
    }

    override suspend fun send(message: JSONRPCMessage) {
      outputChannel.send(message)
    }

    override suspend fun close() {
      job?.cancel()
      job = null
      // Only the output channel is closed here; the input channel is closed by the peer's own
      // close.
      outputChannel.close()
    }
  }
}
