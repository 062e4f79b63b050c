package com.google.aiplugin.agents.tools.write

import kotlinx.serialization.Serializable

/**
 * One replacement as the model asks for it: the exact [targetContent] to find, its
 * [replacementContent], the 1-based lines [startLine]..[endLine] to search ([DEFAULT_LINE_NUMBER]:
 * from the start / to the end of the file), and whether every occurrence in them is replaced.
 */
@Serializable
data class ReplacementChunkSpec(
  val targetContent: String,
  val replacementContent: String,
  val startLine: Int = DEFAULT_LINE_NUMBER,
  val endLine: Int = DEFAULT_LINE_NUMBER,
  val allowMultiple: Boolean = true,
)
