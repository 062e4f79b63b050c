// Stand-in for the IDE platform's read and write actions (com.intellij): the stand-in keeps no
// read/write lock, so each action just runs its block (on the calling thread; the UI-thread forms
// on the Swing event thread).
package com.intellij.openapi.application

import com.intellij.openapi.project.Project

fun <T> runReadAction(action: () -> T): T = action()

suspend fun <T> readAction(action: () -> T): T = action()

suspend fun <T> writeAction(action: () -> T): T = action()

/** Runs [action] on the UI thread and waits for its result. */
fun <T> invokeAndWaitIfNeeded(action: () -> T): T {
  var result: Result<T>? = null
  ApplicationManager.getApplication().invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}

/** A read action that runs once all [constraints] hold; here they always hold. */
suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = action()

/** A condition a read action waits for: indexes ready, documents committed to PSI. */
class ReadConstraint private constructor() {
  companion object {
    /** The project is indexed (the stand-in has no indexing, so always). */
    fun inSmartMode(project: Project) = ReadConstraint()

    /** Every document's text is in its PSI (the stand-in's PSI is built from the documents). */
    fun withDocumentsCommitted(project: Project) = ReadConstraint()
  }
}
