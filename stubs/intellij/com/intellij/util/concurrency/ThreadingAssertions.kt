// Stand-in for the IDE platform's ThreadingAssertions (com.intellij): the stand-in has no read
// lock (read actions just run), so every thread has read access and the assertion always holds.
package com.intellij.util.concurrency

object ThreadingAssertions {
  @JvmStatic fun assertReadAccess() {}
}
