// Stand-in for the IDE platform's QualifiedNameProviderUtil (com.intellij): the qualified name of a
// word-level declaration: its file's package and enclosing classes joined by '.', a member of a
// class after '#' (e.g. "pkg.Outer.Inner#method"); an XML resource as its R field ("R.string.name").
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
    return if (member.isEmpty()) path else if (path.isEmpty()) member else "$path#$member"
  }
}
