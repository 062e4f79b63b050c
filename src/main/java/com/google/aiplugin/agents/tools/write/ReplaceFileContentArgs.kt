/*
 * Serializable arguments for a single-chunk file replacement: the target file's absolute path plus
 * one chunk spec, each described for the model through ToolArgument.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studiobot.agentsdk.tools.ToolArgument

import kotlinx.serialization.Serializable

@Serializable
data class ReplaceFileContentArgs(
  @ToolArgument(description = "The absolute path to the target file") val absolutePath: String,
  @ToolArgument(
    description =
      "A single contiguous chunk to replace. For non-contiguous edits, use the" +
        " multi_replace_file_content tool instead."
  )
  val replacementChunk: ReplacementChunkSpec,
)
