// Stand-in for the IDE platform's ReferencesSearch (com.intellij): the words of the project's code
// that resolve to a declaration (see PsiFile.kt for the word-level resolution).
package com.intellij.psi.search.searches

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiReference
import com.intellij.psi.WordLeaf
import com.intellij.util.Query

object ReferencesSearch {
  @JvmStatic fun search(element: PsiElement): Query<PsiReference> = Query {
    val name = (element as? PsiNamedElement)?.name
    val project = element.containingFile?.project
    if (name == null || project == null) emptySequence()
    else PsiManager.getInstance(project).projectFiles().asSequence()
      .flatMap { it.leavesNamed(name) }
      .mapNotNull(WordLeaf::reference)
      .filter { it.resolve() == element }
  }
}
