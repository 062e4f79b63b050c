package com.google.aiplugin.agents.tools.write

import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.getDiffInfo

/** One replacement to apply; see [ReplacementChunkSpec] for the meaning of each field. */
data class ReplacementChunk(
  val targetContent: String,
  val replacementContent: String,
  val startLine: Int,
  val endLine: Int,
  val allowMultiple: Boolean,
)

/** How replacements are applied; there is one way so far: "\r\n" in a chunk matches the document's "\n". */
class ApplyReplacementsConfig

/**
 * The outcome of applying chunks: the [finalContent], its [diffInfo] against the original (blank
 * diff when nothing changed), and one line per chunk that failed in [errorMessage] (blank when none did).
 */
data class ReplacementResult(val finalContent: String, val diffInfo: DiffInfo, val errorMessage: String)

/** Applies the chunks of a replace call to a file's text. */
object ReplacementChunkProcessor {
  /**
   * Applies [chunks] to [original]. Each chunk is looked for in the original text, within its line
   * range, so that the line numbers the model read stay valid for every chunk. A chunk fails when its
   * target is empty, its range is invalid, the target does not occur in the range, it occurs more
   * than once without allowMultiple, or it overlaps an earlier chunk's replacement; the other chunks
   * are still applied.
   */
  fun handleReplaceFileContent(
    original: String,
    chunks: List<ReplacementChunk>,
    @Suppress("UNUSED_PARAMETER") config: ApplyReplacementsConfig,
  ): ReplacementResult {
    val lineStarts = listOf(0) + original.indices.filter { original[it] == '\n' }.map { it + 1 }
    val errors = mutableListOf<String>()
    // Replaced ranges of the original, with their new text.
    val replacements = mutableListOf<Triple<Int, Int, String>>()
    chunks.forEachIndexed { index, chunk ->
      val target = chunk.targetContent.replace("\r\n", "\n")
      val replacement = chunk.replacementContent.replace("\r\n", "\n")
      val first = if (chunk.startLine == DEFAULT_LINE_NUMBER) 1 else chunk.startLine
      val last = if (chunk.endLine == DEFAULT_LINE_NUMBER) lineStarts.size else minOf(chunk.endLine, lineStarts.size)
      val fail = { reason: String -> errors += "Chunk ${index + 1}: $reason" }
      when {
        target.isEmpty() -> fail("targetContent is empty")
        first < 1 || first > last -> fail("line range ${chunk.startLine}-${chunk.endLine} is invalid; the file has ${lineStarts.size} lines")
        else -> {
          val rangeStart = lineStarts[first - 1]
          val rangeEnd = if (last < lineStarts.size) lineStarts[last] - 1 else original.length
          val matches = generateSequence(original.indexOf(target, rangeStart).takeIf { it >= 0 }) { previous ->
            original.indexOf(target, previous + target.length).takeIf { it >= 0 }
          }.takeWhile { it + target.length <= rangeEnd }.toList()
          val lines = if (chunk.startLine == DEFAULT_LINE_NUMBER && chunk.endLine == DEFAULT_LINE_NUMBER) "the file" else "lines $first-$last"
          when {
            matches.isEmpty() -> fail("no occurrences found of targetContent in $lines: ${target.lineSequence().first()}")
            matches.size > 1 && !chunk.allowMultiple ->
              fail("found ${matches.size} occurrences of targetContent in $lines but allowMultiple is false; narrow startLine and endLine to the one to replace")
            matches.any { start -> replacements.any { start < it.second && it.first < start + target.length } } ->
              fail("targetContent overlaps the target of an earlier chunk")
            else -> matches.forEach { replacements += Triple(it, it + target.length, replacement) }
          }
        }
      }
    }
    val finalContent = buildString {
      var position = 0
      for ((start, end, text) in replacements.sortedBy { it.first }) {
        append(original, position, start).append(text)
        position = end
      }
      append(original, position, original.length)
    }
    return ReplacementResult(finalContent, getDiffInfo(original, finalContent), errors.joinToString("\n"))
  }
}
