/*
 * Defines the `read_file_outline` tool: its serializable arguments, the descriptions the model
 * reads through the annotations, the chat's labels while running and when done, and a factory that
 * gives each call a DefaultReadFileOutlineToolHandler. The tool keeps no state of its own; it only
 * passes its file system on to every handler.
 */
package com.google.aiplugin.agents.tools.read

import com.android.studiobot.agentsdk.tools.ToolArgument
import com.android.studiobot.agentsdk.tools.ToolDescription
import com.android.studiobot.agentsdk.tools.ToolResult
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

/** The arguments of `read_file_outline`: the outline is given in pages of 100 items from [itemOffset]. */
@Serializable
data class ReadFileOutlineArgs(
  @ToolArgument(description = "The absolute path of the file") val absolutePath: String,
  @ToolArgument(description = "Optional index of the first outline item to list; 0 (the default) also returns the file's content") val itemOffset: Int = 0,
)

/**
 * These strings are all the model knows of the tool, so the paging they describe through
 * itemOffset must match what the handler returns.
 */
@ToolDescription(
  summary = "Reads the outline of a file: its declarations (classes, functions, properties, ...) with their line ranges",
  instructions = "The first page (itemOffset 0) also holds the start of the file's content. When more items remain, call again with the itemOffset the result gives.",
  examples = ["read_file_outline(absolutePath = \"/path/to/src/File.kt\")", "read_file_outline(absolutePath = \"/path/to/src/File.kt\", itemOffset = 100)"],
)
/**
 * Tells the model that the file content comes only with the first page, and each page brings
 * outline items with their lines.
 */
@ToolResult(description = "The file's line count, its content (first page only) and a page of outline items with their lines")
class ReadFileOutlineTool(private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()) : Tool<ReadFileOutlineArgs> {
  /**
   * The name the model calls the tool by; the examples above use it too, so both must change
   * together.
   */
  override val name = "read_file_outline"
  override val icon = BasicToolIcon.READ

  /**
   * Only the last path segment is shown, taken with java.io.File, so building the label never
   * looks the file up.
   */
  @Nls
  override fun getRunningDisplayText(args: ReadFileOutlineArgs): String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.readFileOutline.running", File(args.absolutePath).name)

  @Nls
  override fun getCompletedDisplayText(args: ReadFileOutlineArgs): String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.readFileOutline.completed", File(args.absolutePath).name)

  /**
   * Each call gets a new handler, which receives the tool's file system, LocalFileSystem unless
   * another VirtualFileSystem was passed to the constructor.
   */
  override fun createHandler(context: ToolContext, args: ReadFileOutlineArgs): ReadFileOutlineToolHandler =
    DefaultReadFileOutlineToolHandler(context, fileSystem, args)
}
