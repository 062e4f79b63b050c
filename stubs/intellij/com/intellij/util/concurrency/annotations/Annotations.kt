// Stand-in for the IDE platform's threading annotations (com.intellij): markers only.
package com.intellij.util.concurrency.annotations

/** The annotated code must run under the read lock. */
@Retention(AnnotationRetention.BINARY)
annotation class RequiresReadLock

/** The annotated code must not run on the UI thread. */
@Retention(AnnotationRetention.BINARY)
annotation class RequiresBackgroundThread
