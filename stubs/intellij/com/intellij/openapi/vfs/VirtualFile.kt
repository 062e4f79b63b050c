// Stand-in for the IDE platform's virtual file system (com.intellij): a VirtualFile is a file on
// disk (java.io.File), or an entry inside a jar or zip archive ("/x/lib.jar!/a/B.class").
package com.intellij.openapi.vfs

import com.intellij.openapi.util.io.FileUtil
import java.io.File
import java.nio.file.Path
import java.util.zip.ZipFile

/** A file or directory that some file system found. Two files with the same system and path are equal. */
open class VirtualFile internal constructor(
  /** The file system that found this file. */
  val fileSystem: VirtualFileSystem,
  /** The path with slashes; for an archive entry "<archive path>!/<entry>". */
  val path: String,
) {
  val name: String get() = path.substringAfterLast("!/").trimEnd('/').substringAfterLast('/')

  val isInLocalFileSystem: Boolean get() = fileSystem is LocalFileSystem

  val isDirectory: Boolean get() = fileSystem.isDirectory(this)

  /** The directory holding this file; an archive's root entry has the archive's folder as parent. */
  val parent: VirtualFile? get() = fileSystem.parentOf(this)

  fun contentsToByteArray(): ByteArray = fileSystem.contentsOf(this)

  /** The path on disk; archive entries have none. */
  fun toNioPath(): Path =
    if (isInLocalFileSystem) Path.of(path) else throw UnsupportedOperationException("$path is not on disk")

  /** Deletes the file (a directory with its contents) from disk. */
  fun delete(requestor: Any?) {
    if (!isInLocalFileSystem) throw UnsupportedOperationException("$path is read-only")
    File(path).deleteRecursively()
  }

  override fun equals(other: Any?): Boolean =
    other is VirtualFile && other.fileSystem == fileSystem && other.path == path

  override fun hashCode(): Int = path.hashCode()

  override fun toString(): String = "${fileSystem.protocol}://$path"
}

/** A kind of file: plain files on disk or entries in archives. */
abstract class VirtualFileSystem {
  /** The URL scheme: "file" or "jar". */
  abstract val protocol: String

  /** The file at [path], or null when nothing exists there. */
  abstract fun findFileByPath(path: String): VirtualFile?

  /** Like [findFileByPath]; this stand-in has no cache to refresh. */
  open fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  internal abstract fun isDirectory(file: VirtualFile): Boolean
  internal abstract fun parentOf(file: VirtualFile): VirtualFile?
  internal abstract fun contentsOf(file: VirtualFile): ByteArray
}

/** Files and directories on disk. */
open class LocalFileSystem internal constructor() : VirtualFileSystem() {
  override val protocol: String get() = "file"

  override fun findFileByPath(path: String): VirtualFile? {
    val canonical = FileUtil.toCanonicalPath(File(path).absolutePath)
    return if (File(canonical).exists()) VirtualFile(this, canonical) else null
  }

  override fun isDirectory(file: VirtualFile): Boolean = File(file.path).isDirectory
  override fun parentOf(file: VirtualFile): VirtualFile? = File(file.path).parent?.let { findFileByPath(it) }
  override fun contentsOf(file: VirtualFile): ByteArray = File(file.path).readBytes()

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic fun getInstance(): LocalFileSystem = instance
  }
}

/** Entries inside jar and zip archives, addressed as "<archive path>!/<entry>". */
class JarFileSystem private constructor() : VirtualFileSystem() {
  override val protocol: String get() = "jar"

  override fun findFileByPath(path: String): VirtualFile? {
    val archive = LocalFileSystem.getInstance().findFileByPath(path.substringBefore("!/")) ?: return null
    if (archive.isDirectory || "!/" !in path) return null
    val entry = path.substringAfter("!/").trim('/')
    if (entry.isNotEmpty() && !hasEntry(archive.path, entry)) return null
    return VirtualFile(this, "${archive.path}!/$entry")
  }

  /** The archive file on disk that holds [entry]. */
  fun getVirtualFileForJar(entry: VirtualFile?): VirtualFile? =
    entry?.path?.substringBefore("!/")?.let { LocalFileSystem.getInstance().findFileByPath(it) }

  private fun entryName(file: VirtualFile) = file.path.substringAfter("!/")

  private fun hasEntry(archive: String, entry: String): Boolean = ZipFile(archive).use { zip ->
    zip.getEntry(entry) != null || zip.getEntry("$entry/") != null ||
      zip.stream().anyMatch { it.name.startsWith("$entry/") }
  }

  override fun isDirectory(file: VirtualFile): Boolean {
    val entry = entryName(file)
    return entry.isEmpty() || ZipFile(file.path.substringBefore("!/")).use { zip ->
      zip.getEntry(entry)?.isDirectory ?: true
    }
  }

  override fun parentOf(file: VirtualFile): VirtualFile? {
    val entry = entryName(file)
    val archive = file.path.substringBefore("!/")
    return if (entry.isEmpty()) File(archive).parent?.let { LocalFileSystem.getInstance().findFileByPath(it) }
    else VirtualFile(this, "$archive!/${entry.substringBeforeLast('/', "")}")
  }

  override fun contentsOf(file: VirtualFile): ByteArray = ZipFile(file.path.substringBefore("!/")).use { zip ->
    val entry = zip.getEntry(entryName(file)) ?: throw java.io.FileNotFoundException(file.path)
    zip.getInputStream(entry).use { it.readBytes() }
  }

  companion object {
    private val instance = JarFileSystem()

    @JvmStatic fun getInstance(): JarFileSystem = instance
  }
}

/** The file systems every IDE has. */
object StandardFileSystems {
  @JvmStatic fun local(): LocalFileSystem = LocalFileSystem.getInstance()
}
