// Stand-in for the IDE platform's LanguageFindUsages (com.intellij): names the kind of a word-level
// declaration ("class", "function", "property", "method", "field", an XML tag, ...).
package com.intellij.lang

import com.intellij.psi.PsiElement
import com.intellij.psi.WordDeclaration

object LanguageFindUsages {
  @JvmStatic fun getType(element: PsiElement): String = when (val kind = (element as? WordDeclaration)?.kind) {
    null -> ""
    "fun", "def", "func" -> "function"
    "val", "var", "let", "const" -> "property"
    else -> kind
  }
}
