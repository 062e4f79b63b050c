package com.google.aiplugin.agents

import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32

/**
 * The checksum of each file's text as the agent last read or wrote it, by absolute path, so that
 * an edit of a file that changed since is refused.
 */
class AgentDocumentTracker {
  private val checksums = ConcurrentHashMap<String, Long>()

  fun getChecksum(path: String): Long? = checksums[path]

  fun setChecksum(path: String, checksum: Long) {
    checksums[path] = checksum
  }

  companion object {
    /** The CRC-32 of [text] in UTF-8: never negative, so never the -1 that marks a new file. */
    fun calculateChecksum(text: String): Long = CRC32().apply { update(text.toByteArray()) }.value
  }
}
