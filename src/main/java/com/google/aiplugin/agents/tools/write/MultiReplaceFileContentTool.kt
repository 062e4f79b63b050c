/*
 * Declares multi_replace_file_content, which receives its chunks as ReplacementChunkArgs. It hands
 * each call to a new ActiveReplacementChunkHandler along with the tool context and file system, so
 * the chunks become one edit of one file. Only the file's name appears in the chat.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studiobot.agentsdk.tools.ToolDescription
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import org.jetbrains.annotations.Nls

/** The tool that replace_file_content's instructions point to for non-contiguous edits: several chunks in one call. */
@ToolDescription(
  summary = "Replaces several non-contiguous blocks of text in a file in one edit",
  instructions = "Follow the rules of replace_file_content for each chunk. Use this tool, not several replace_file_content calls, when you edit several separate places of the same file.",
)
/**
 * The file system defaults to the local one; whatever is passed here goes to every handler this
 * tool creates.
 */
class MultiReplaceFileContentTool(private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()) : Tool<ReplacementChunkArgs> {
  override val name = "multi_replace_file_content"
  override val icon = BasicToolIcon.EDIT

  /**
   * File(...).name keeps only the last path segment, so "/p/src/A.kt" shows as "A.kt"; the path is
   * not checked to exist.
   */
  @Nls
  override fun getRunningDisplayText(args: ReplacementChunkArgs): String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.editFile.running", File(args.absolutePath).name)

  @Nls
  override fun getCompletedDisplayText(args: ReplacementChunkArgs): String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.editFile.completed", File(args.absolutePath).name)

  /**
   * The tool's own name is passed to the handler along with the arguments.
   */
  override fun createHandler(context: ToolContext, args: ReplacementChunkArgs): ReplacementChunkHandler =
    ActiveReplacementChunkHandler(name, context, fileSystem, args)
}
