package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.tools.search.isInFunctionBody
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * One entry of a file's outline: a declaration's [path] of names from the outermost one (e.g.
 * "Outer.inner") and its 1-based first and last line.
 */
data class StructureItem(val path: String, val lineRange: Pair<Int, Int>?) {
  companion object {
    /** The declarations of [psiFile] in document order, without those inside function bodies. */
    @RequiresReadLock
    fun getStructureItems(psiFile: PsiFile): List<StructureItem> {
      val document = FileDocumentManager.getInstance().getDocument(psiFile.viewProvider.virtualFile)
      return PsiTreeUtil.findChildrenOfType(psiFile, PsiNamedElement::class.java)
        .filter { !it.isInFunctionBody() }
        .map { element ->
          val path = (ancestors(element).reversed() + element).joinToString(".") { it.name.orEmpty() }
          val lines = document?.let {
            it.getLineNumber(element.textRange.startOffset) + 1 to
              it.getLineNumber(maxOf(element.textRange.startOffset, element.textRange.endOffset - 1)) + 1
          }
          StructureItem(path, lines)
        }
    }

    private fun ancestors(element: PsiNamedElement): List<PsiNamedElement> =
      generateSequence(element.parent) { it.parent }.filterIsInstance<PsiNamedElement>().toList()
  }
}
