// Stand-in for the IDE platform's Cancellation (com.intellij): stops work whose coroutine or thread
// was cancelled.
package com.intellij.openapi.progress

import java.util.concurrent.CancellationException

object Cancellation {
  @JvmStatic fun checkCancelled() {
    if (Thread.currentThread().isInterrupted) throw CancellationException("cancelled")
  }
}
