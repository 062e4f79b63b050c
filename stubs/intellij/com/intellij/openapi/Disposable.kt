// Stand-in for the IDE platform's Disposable (com.intellij): something that frees what it holds
// when its owner goes away.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
