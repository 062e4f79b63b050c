package com.google.aiplugin.agents.tools.search

import com.intellij.lang.LanguageFindUsages
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Widens a declaration to every declaration that stands for the same symbol: an Android resource
 * declared in a `values*` folder (e.g. `<string name="title">`) is declared once per translation
 * or configuration, in each `res/values*` folder.
 */
object SearchTargetResolver {
  /** Every declaration of the same symbol as [element], itself included; null when it has no others. */
  @RequiresReadLock
  fun resolveDeclarations(element: PsiElement): List<PsiElement>? = resourceDeclarations(element)

  /** The declarations besides [declaration] whose usages are usages of the same symbol; null when none. */
  @RequiresReadLock
  fun resolveSearchTargets(declaration: PsiElement): List<PsiElement>? =
    resourceDeclarations(declaration)?.minus(declaration)?.takeIf { it.isNotEmpty() }

  private fun resourceDeclarations(element: PsiElement): List<PsiElement>? {
    val named = element as? PsiNamedElement ?: return null
    val file = element.containingFile ?: return null
    if (!isValuesFile(file.virtualFile.path)) return null
    val type = LanguageFindUsages.getType(element)
    val declarations = mutableListOf<PsiElement>()
    ProjectFileIndex.getInstance(file.project).iterateContent { candidate ->
      if (!candidate.isDirectory && isValuesFile(candidate.path)) {
        PsiTreeUtil.findChildrenOfType(PsiManager.getInstance(file.project).findFile(candidate), PsiNamedElement::class.java)
          .filterTo(declarations) { it.name == named.name && LanguageFindUsages.getType(it) == type }
      }
      true
    }
    return declarations.takeIf { it.size > 1 }
  }

  private fun isValuesFile(path: String) = path.endsWith(".xml") && path.substringBeforeLast('/').substringAfterLast('/').startsWith("values")
}
