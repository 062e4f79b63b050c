// Stand-in for the IDE platform's FileDocumentManager (com.intellij): one Document per text file,
// loaded from disk with its line separators turned into '\n' and saved back with them.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
  /** A loaded document: its line [separator], the stamp it was last saved or loaded at, and the disk's state then. */
  private class Entry(val file: VirtualFile, val document: Document, var separator: String, var savedStamp: Long, var diskStamp: Pair<Long, Long>)

  private val entries = ConcurrentHashMap<VirtualFile, Entry>()
  private val byDocument = ConcurrentHashMap<Document, Entry>()

  /**
   * The document of [file]; null for a directory, a missing file or a binary file. A document
   * without unsaved changes first takes up what changed on disk, as the IDE's file watcher does.
   */
  fun getDocument(file: VirtualFile): Document? {
    entries[file]?.takeIf { File(file.path).exists() }?.let {
      if (!isDocumentUnsaved(it.document) && it.diskStamp != diskStamp(file)) reloadFromDisk(it.document)
      return it.document
    }
    if (file.isDirectory || !File(file.path).exists()) return null
    val stamp = diskStamp(file)
    val (text, separator) = load(file) ?: return null
    val document = Document(text)
    val entry = entries.merge(file, Entry(file, document, separator, document.modificationStamp, stamp)) { old, _ -> old }!!
    byDocument[entry.document] = entry
    return entry.document
  }

  fun getFile(document: Document): VirtualFile? = byDocument[document]?.file

  fun isDocumentUnsaved(document: Document): Boolean = byDocument[document]?.let { it.savedStamp != document.modificationStamp } ?: false

  /** Replaces the text of [document] by its file's text on disk. */
  fun reloadFromDisk(document: Document) {
    val entry = byDocument[document] ?: return
    val stamp = diskStamp(entry.file)
    val (text, separator) = load(entry.file) ?: return
    if (text != document.text) document.setText(text)
    entry.separator = separator
    entry.savedStamp = document.modificationStamp
    entry.diskStamp = stamp
  }

  fun saveDocument(document: Document) {
    val entry = byDocument[document] ?: return
    if (!entry.file.isInLocalFileSystem || entry.savedStamp == document.modificationStamp && File(entry.file.path).exists()) return
    File(entry.file.path).writeText(document.text.replace("\n", entry.separator))
    entry.savedStamp = document.modificationStamp
    entry.diskStamp = diskStamp(entry.file)
  }

  /** When the file was last modified on disk and its length, to tell that it changed. */
  private fun diskStamp(file: VirtualFile): Pair<Long, Long> = File(file.path.substringBefore("!/")).let { it.lastModified() to it.length() }

  private fun load(file: VirtualFile): Pair<String, String>? {
    val bytes = file.contentsToByteArray()
    if (bytes.contains(0)) return null
    val text = bytes.toString(Charsets.UTF_8)
    val separator = if (text.contains("\r\n")) "\r\n" else "\n"
    return text.replace("\r\n", "\n") to separator
  }

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic fun getInstance(): FileDocumentManager = instance
  }
}
