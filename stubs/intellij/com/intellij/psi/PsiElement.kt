// Stand-in for the IDE platform's PSI element interfaces (com.intellij): the stand-in's PSI is
// word-level (see PsiFile.kt): declarations, comments and the words of a text file.
package com.intellij.psi

import com.intellij.openapi.util.TextRange

/** A node of a file's tree. */
interface PsiElement {
  val parent: PsiElement?
  val containingFile: PsiFile?
  val textRange: TextRange
  val text: String? get() = containingFile?.text?.substring(textRange.startOffset, textRange.endOffset)

  /** Where the element's name or identifier starts. */
  val textOffset: Int get() = textRange.startOffset

  /** The element to show to the user for this one (sources for compiled code); here itself. */
  val navigationElement: PsiElement get() = this
  val children: Array<PsiElement> get() = emptyArray()
}

/** An element with a name: here a declaration. */
interface PsiNamedElement : PsiElement {
  val name: String?
}

interface PsiComment : PsiElement

/** An element of compiled code (a class file); the stand-in parses no class files. */
interface PsiCompiledElement : PsiElement

/** A word that refers to a declaration. */
interface PsiReference {
  val element: PsiElement

  fun resolve(): PsiElement?
}
