// Stand-in for the IDE platform's PsiTreeUtil (com.intellij): walks the word-level PSI tree.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
  /** The nearest ancestor of [element] (or, unless [strict], the element itself) of type [type]. */
  @JvmStatic fun <T : PsiElement> getParentOfType(element: PsiElement?, type: Class<T>, strict: Boolean): T? =
    generateSequence(if (strict) element?.parent else element) { it.parent }.firstNotNullOfOrNull { if (type.isInstance(it)) type.cast(it) else null }

  /** Every descendant of [element] of type [type], in document order. */
  @JvmStatic fun <T : PsiElement> findChildrenOfType(element: PsiElement?, type: Class<T>): Collection<T> {
    val result = mutableListOf<T>()
    fun visit(parent: PsiElement): Unit = parent.children.forEach {
      if (type.isInstance(it)) result += type.cast(it)
      visit(it)
    }
    element?.let { visit(it) }
    return result
  }
}
