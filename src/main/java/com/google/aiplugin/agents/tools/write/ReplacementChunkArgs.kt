/*
 * Holds the serializable arguments for a tool call that replaces chunks in one file. It pairs the
 * target's absolute path with the chunk specs that the replacement handlers read through their
 * args.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class ReplacementChunkArgs(
  @ToolArgument(description = "The absolute path to the target file")
  val absolutePath: String,

  @ToolArgument(description = "A list of chunks to replace. It is best to provide multiple chunks for non-contiguous edits if possible. This must be a JSON array, not a string.")
  val replacementChunks: List<ReplacementChunkSpec>,
)
