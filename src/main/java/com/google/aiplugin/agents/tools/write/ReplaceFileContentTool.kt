/*
 * Exposes a single contiguous text replacement in one file as an agent tool named
 * replace_file_content, with the rules for the model carried in the ToolDescription annotation.
 * Both a fresh call and a call restored from an earlier response turn the single chunk into a
 * ReplacementChunkArgs holding a one-element list, so the handlers only ever deal with chunk
 * lists. The active handler receives the virtual file system to edit through, while the restored
 * handler is built from the project, the stored response and the call metadata instead. The
 * running and completed display texts show only the file name, not the full path.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.tools.ToolContext
import com.android.studiobot.agentsdk.tools.ToolDescription
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

import java.io.File

import org.jetbrains.annotations.Nls

/** Tool for performing a single contiguous replacement in a file */
@ToolDescription(
  summary = "Replaces specific text occurrences in a file with new text",
  instructions =
    """Use this tool to make targeted changes without replacing the entire file content. Follow these rules:
1. Before editing, use read_file to see the file's current content. Do not assume content based on templates or prior knowledge.
2. Use this tool ONLY when you are making a SINGLE CONTIGUOUS block of edits to the same file (i.e. replacing a single contiguous block of text). If you are making edits to multiple non-adjacent lines of code in the same file, use the multi_replace_file_content tool instead.
3. Do NOT make multiple parallel calls to this tool or the multi_replace_file_content_tool for the same file.
DO NOT try to replace the entire existing content with the new content, this is very expensive
4. In targetContent, specify the precise lines to edit. These lines MUST EXACTLY MATCH text in the existing file content.
5. The replacementContent must be a complete drop-in replacement of the targetContent, with necessary modifications made.
6. Use startLine and endLine to limit the search scope for each chunk if needed. startLine and endLine should specify a range of lines containing precisely the instances of targetContent that you wish to edit. To edit a single instance of the targetContent, the range should be such that it contains that specific instance of the targetContent and no other instances. When applicable, provide a range that matches the range viewed in a previous read_file call. If not specified, the entire file is searched for that chunk.
7. If allowMultiple is true (default), all occurrences of targetContent within the specified range will be replaced. If false, only one occurrence is expected within the specified range. If multiple occurrences are found when allowMultiple is false, an error is returned. If you intend to replace only one specific instance when multiple similar blocks exist, use startLine/endLine to configure the correct range.
""",
)
/**
 * The file system defaults to the local one and is passed only to the active handler, so another
 * VirtualFileSystem can be supplied without changing the restore path.
 */
class ReplaceFileContentTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<ReplaceFileContentArgs> {
  // Both handlers receive this value as their tool name.
  override val name = "replace_file_content"

  @Nls
  override fun getRunningDisplayText(args: ReplaceFileContentArgs): String {
    // File.name only takes the last path segment without touching the disk, so "/src/app/Main.kt"
    // becomes "Main.kt" even if the file does not exist.
    val fileName = File(args.absolutePath).name
    return AgentsCoreBundle.message("sml.studiobot.agent.tool.editFile.running", fileName)
  }

  @Nls
  override fun getCompletedDisplayText(args: ReplaceFileContentArgs): String {
    val fileName = File(args.absolutePath).name
    return AgentsCoreBundle.message("sml.studiobot.agent.tool.editFile.completed", fileName)
  }

  override fun createHandler(
    context: ToolContext,
    args: ReplaceFileContentArgs,
  ): ReplacementChunkHandler {
    // A new call gets an active handler that carries the context and file system needed to read
    // and edit the file.
    return ActiveReplacementChunkHandler(
      toolName = name,
      context = context,
      fileSystem = fileSystem,
      args = toReplacementChunkArgs(args),
    )
  }

  // Restoring rebuilds a handler from the saved response and metadata rather than from the file
  // system, and is marked to run off the UI thread.
  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: ReplaceFileContentArgs,
    response: Response,
    metadata: ToolCallMetadata,
  ): ReplacementChunkHandler {
    return RestoredReplacementChunkHandler(
      name = name,
      project = project,
      args = toReplacementChunkArgs(args),
      response = response,
      metadata = metadata,
    )
  }

  // A call for "/a/B.kt" with chunk C becomes ReplacementChunkArgs("/a/B.kt", [C]), which is the
  // same list form a multi-chunk request would use.
  private fun toReplacementChunkArgs(args: ReplaceFileContentArgs) =
    ReplacementChunkArgs(
      absolutePath = args.absolutePath,
      replacementChunks = listOf(args.replacementChunk),
    )
}
