package com.google.aiplugin.agents.tools.search

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.google.aiplugin.agents.permissions.isBlocked
import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.annotations.RequiresReadLock

/** Finds the declarations a symbol names, as the model gives it to the search tools. */
object DeclarationResolver {
  /**
   * The declarations of [symbol] ("Name", "Class#member", "fully.qualified.Name"). With a
   * [contextFile], the occurrence of the symbol in it (within [contextSnippet] when the file holds
   * that snippet) is resolved to the one declaration it refers to; otherwise, or when it refers to
   * none, every declaration in the project whose qualified name ends with the symbol is returned
   * (declarations local to a function body only when the context file resolves to them).
   */
  @RequiresReadLock
  fun resolve(
    project: Project,
    symbol: String,
    contextSnippet: String,
    contextFile: String,
    fileSystem: VirtualFileSystem,
    permissions: PermissionChecker,
  ): List<PsiElement> {
    val name = symbol.substringAfterLast('#').substringAfterLast('.')
    if (name.isBlank()) throw SymbolResolutionException("no symbol given")
    if (contextFile.isNotBlank()) {
      val file = findVirtualFile(contextFile, fileSystem) ?: throw SymbolResolutionException("context file not found: $contextFile")
      val status = AiExcludeService.getInstance(project).getExclusionStatus(file)
      if (status.isBlocked(permissions)) {
        throw SymbolResolutionException(
          "context file $contextFile is excluded from the agent",
          isAiExclude = status == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE,
        )
      }
      val psiFile = PsiManager.getInstance(project).findFile(file) ?: throw SymbolResolutionException("context file is not a text file: $contextFile")
      resolveAt(psiFile, name, contextSnippet)?.let { return listOf(it) }
    }
    val suffix = symbol.replace('#', '.')
    val declarations = mutableListOf<PsiElement>()
    ProjectFileIndex.getInstance(project).iterateContent { file ->
      val psiFile = if (file.isDirectory) null else PsiManager.getInstance(project).findFile(file)
      PsiTreeUtil.findChildrenOfType(psiFile, PsiNamedElement::class.java).filterTo(declarations) { element ->
        val qualifiedName = QualifiedNameProviderUtil.getQualifiedName(element)?.replace('#', '.') ?: element.name.orEmpty()
        element.name == name && (qualifiedName == suffix || qualifiedName.endsWith(".$suffix")) && !element.isInFunctionBody()
      }
      true
    }
    return declarations
  }

  /** The declaration that the word [name] in [psiFile] refers to, or declares, where [snippet] holds it. */
  private fun resolveAt(psiFile: PsiFile, name: String, snippet: String): PsiElement? {
    val word = Regex("(?<![A-Za-z0-9_])${Regex.escape(name)}(?![A-Za-z0-9_])")
    val snippetStart = snippet.takeIf { it.isNotBlank() }?.let { psiFile.text.indexOf(it.trim()) }?.takeIf { it >= 0 }
    val occurrence =
      snippetStart?.let { start -> word.find(psiFile.text, start)?.takeIf { it.range.last < start + snippet.trim().length } }
        ?: word.find(psiFile.text)
        ?: return null
    val offset = occurrence.range.first
    return psiFile.findReferenceAt(offset)?.resolve()
      ?: PsiTreeUtil.getParentOfType(psiFile.findElementAt(offset), PsiNamedElement::class.java, false)
        ?.takeIf { it.name == name && it.textOffset == offset }
  }
}
