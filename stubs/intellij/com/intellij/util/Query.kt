// Stand-in for the IDE platform's Query (com.intellij): the results of a search, found lazily.
package com.intellij.util

class Query<T>(private val results: () -> Sequence<T>) {
  /** Feeds each result to [consumer] until it returns false; false when it stopped early. */
  fun forEach(consumer: (T) -> Boolean): Boolean = results().all(consumer)
}
