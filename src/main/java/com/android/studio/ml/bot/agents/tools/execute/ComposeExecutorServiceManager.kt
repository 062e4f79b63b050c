package com.android.studio.ml.bot.agents.tools.execute

import com.jediterm.terminal.TerminalExecutorServiceManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The threads of one terminal; daemon threads, so that a terminal left open never keeps the IDE alive. */
class ComposeExecutorServiceManager : TerminalExecutorServiceManager {
  override val unboundedExecutorService: ExecutorService =
    Executors.newCachedThreadPool { runnable -> Thread(runnable, "Terminal").apply { isDaemon = true } }

  override fun shutdownWhenAllExecuted() {
    unboundedExecutorService.shutdown()
  }
}
