// Stand-in for the IDE platform's usage targets (com.intellij): what a find-usages search is for.
package com.intellij.usages

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement

interface UsageTarget

/** A declaration as the target of a search. */
class PsiElementUsageTarget(val element: PsiElement) : UsageTarget

object UsageTargetUtil {
  /** The targets a search for the usages of [element] is for: the element when it is a declaration. */
  @JvmStatic fun findUsageTargets(element: PsiElement): Array<UsageTarget> =
    if (element is PsiNamedElement) arrayOf(PsiElementUsageTarget(element)) else emptyArray()
}
