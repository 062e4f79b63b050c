// Stand-in for the IDE platform's find-usages machinery (com.intellij): a declaration's usages are
// the code words that resolve to it (ReferencesSearch) and, as text occurrences, the words of its
// name in comments and strings.
package com.intellij.find.findUsages

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.usageView.UsageInfo
import com.intellij.util.Processor

/** How to search; the stand-in always searches comments and strings too. */
class FindUsagesOptions(val project: Project)

/** Finds the usages of [psiElement]; it has no secondary elements to search. */
class FindUsagesHandler(private val psiElement: PsiElement) {
  val primaryElements: Array<PsiElement> get() = arrayOf(psiElement)
  val secondaryElements: Array<PsiElement> get() = emptyArray()

  fun getFindUsagesOptions(dataContext: Any?): FindUsagesOptions = FindUsagesOptions(psiElement.containingFile!!.project)

  /** Feeds each usage of [element] to [processor] until it returns false. */
  fun processElementUsages(element: PsiElement, processor: Processor<UsageInfo>, options: FindUsagesOptions): Boolean {
    if (!ReferencesSearch.search(element).forEach { processor.process(UsageInfo(it.element)) }) return false
    val name = (element as? PsiNamedElement)?.name ?: return true
    return PsiManager.getInstance(options.project).projectFiles().asSequence()
      .flatMap { it.leavesNamed(name) }
      .filter { it.parent is PsiComment || it.isInString }
      .all { processor.process(UsageInfo(it)) }
  }
}

class FindUsagesManager(private val project: Project) {
  /** A handler for a declaration; null for other elements. */
  fun getFindUsagesHandler(element: PsiElement, forHighlightUsages: Boolean): FindUsagesHandler? =
    if (element is PsiNamedElement) FindUsagesHandler(element) else null
}
