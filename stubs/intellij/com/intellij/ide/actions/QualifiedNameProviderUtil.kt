// Stand-in for the IDE platform's QualifiedNameProviderUtil (com.intellij): the qualified name of a
// word-level declaration: its file's package and enclosing classes joined by '.', a member of a
// class after '#' (e.g. "pkg.Outer.Inner#method", a top-level "pkg.function"); an XML resource as its R field ("R.string.name").
package com.intellij.ide.actions

import com.intellij.psi.PsiElement
import com.intellij.psi.WordDeclaration

object QualifiedNameProviderUtil {
  @JvmStatic fun getQualifiedName(element: PsiElement): String? {
    val declaration = element as? WordDeclaration ?: return null
    if (declaration.containingFile.name.endsWith(".xml")) return "R.${declaration.kind}.${declaration.name.replace('.', '_')}"
    val chain = generateSequence(declaration) { it.parent as? WordDeclaration }.toList().reversed()
    val classes = chain.takeWhile { it.isClass }.map { it.name }
    val path = (listOf(declaration.containingFile.packageName).filter { it.isNotEmpty() } + classes).joinToString(".")
    val member = chain.drop(classes.size).joinToString(".") { it.name }
    // A top-level member is named after its package alone, as a class is.
    return when {
      member.isEmpty() -> path
      path.isEmpty() -> member
      classes.isEmpty() -> "$path.$member"
      else -> "$path#$member"
    }
  }
}
