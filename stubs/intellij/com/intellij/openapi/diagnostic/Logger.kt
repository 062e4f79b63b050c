// Stand-in for the IDE platform's Logger (com.intellij), written on java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/**
 * Forwards messages to a java.util.logging logger named by class; debug uses FINE.
 */
class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINEST)

  fun debug(message: String) = delegate.fine(message)
  fun info(message: String) = delegate.info(message)
  fun warn(message: String) = delegate.warning(message)
  fun warn(message: String, t: Throwable?) = delegate.log(Level.WARNING, message, t)
  fun warn(t: Throwable) = delegate.log(Level.WARNING, t.message, t)

  companion object {
    @JvmStatic fun getInstance(type: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(type.name))
  }
}
