// Stand-in for the IDE platform's PsiManager and PsiDocumentManager (com.intellij): the word-level
// PSI files of a project, built from the files' documents and rebuilt when a document changes.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class PsiManager private constructor(private val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, Pair<Long, PsiFile>>()

  /** The PSI of [file]; null for a directory or a file that is not text. */
  fun findFile(file: VirtualFile): PsiFile? {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
    files[file]?.takeIf { it.first == document.modificationStamp }?.let { return it.second }
    return PsiFile(project, file, document.text).also { files[file] = document.modificationStamp to it }
  }

  /** The PSI files of the project's content, by path. */
  internal fun projectFiles(): List<PsiFile> {
    val result = mutableListOf<PsiFile>()
    ProjectFileIndex.getInstance(project).iterateContent { file ->
      if (!file.isDirectory) findFile(file)?.let { result += it }
      true
    }
    return result.sortedBy { it.virtualFile.path }
  }

  /** The declarations named [name] in the project's content. */
  internal fun projectDeclarations(name: String): List<WordDeclaration> =
    projectFiles().flatMap { file -> file.declarations.filter { it.name == name } }

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}

class PsiDocumentManager private constructor(private val project: Project) {
  fun getPsiFile(document: Document): PsiFile? =
    FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
  }
}
