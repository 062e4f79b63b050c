// Stand-in for the IDE platform's UI-thread coroutine dispatcher (com.intellij): the Swing event
// thread.
package com.intellij.openapi.application

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing
