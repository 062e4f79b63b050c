package com.google.aiplugin.agents.tools.search

import com.intellij.lang.LanguageFindUsages
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiElement

/** The 1-based line where [element]'s name (or text) starts; null when its file has no document. */
fun lineNumber(element: PsiElement): Int? = element.lineWithSource()?.first

/** The kind of declaration [element] is ("class", "function", "property", an XML tag, ...); null when unknown. */
fun guessType(element: PsiElement): String? = LanguageFindUsages.getType(element).ifEmpty { null }

/** Whether this element lies in a function's body, as local declarations do. */
fun PsiElement.isInFunctionBody(): Boolean =
  generateSequence(parent) { it.parent }.any { LanguageFindUsages.getType(it) in setOf("function", "method") }

/** The 1-based line where this element's name (or text) starts, and that line's text. */
fun PsiElement.lineWithSource(): Pair<Int, String>? {
  val file = containingFile?.viewProvider?.virtualFile ?: return null
  val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
  val line = document.getLineNumber(minOf(textOffset, document.textLength))
  return line + 1 to document.text.substring(document.getLineStartOffset(line), document.getLineEndOffset(line))
}
