/*
 * Defines the `read_file` tool: its serializable arguments with 1-based, inclusive line bounds,
 * the annotation texts the model reads, the chat's labels while running and when done, and a
 * factory that creates a ReadFileHandlerImpl for each call. The tool holds only the file system it
 * passes to each handler.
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

/** The arguments of `read_file`: lines are 1-based and inclusive; -1 leaves that end open. */
@Serializable
data class ReadFileArgs(
  @ToolArgument(description = "The absolute path of the file to read") val absolutePath: String,
  @ToolArgument(description = "Optional first line to read, 1-based; -1 (the default) reads from the start") val startLine: Int = -1,
  @ToolArgument(description = "Optional last line to read, 1-based and inclusive; -1 (the default) reads to the end") val endLine: Int = -1,
)

/**
 * One example reads a whole file and one reads a range; because -1 is the default, the model can
 * leave out both bounds to read everything.
 */
@ToolDescription(
  summary = "Reads the contents of a file, whole or a range of its lines",
  instructions = "Give the absolute path of the file. To read part of a long file, give startLine and endLine (1-based, inclusive). Images are returned as images.",
  examples = ["read_file(absolutePath = \"/path/to/src/File.kt\")", "read_file(absolutePath = \"/path/to/src/File.kt\", startLine = 10, endLine = 40)"],
)
/**
 * Describes the result for the model as text, although the instructions above also say that images
 * come back as images.
 */
@ToolResult(description = "The text of the file or of the requested lines")
class ReadFileTool(private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()) : Tool<ReadFileArgs> {
  /**
   * The name the model calls the tool by, matching the examples above.
   */
  override val name = "read_file"
  override val icon = BasicToolIcon.READ

  /**
   * Uses only the file name from the argument path, with no lookup, so the label can be shown
   * before the file is found.
   */
  @Nls
  override fun getRunningDisplayText(args: ReadFileArgs): String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.readFile.running", File(args.absolutePath).name)

  @Nls
  override fun getCompletedDisplayText(args: ReadFileArgs): String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.readFile.completed", File(args.absolutePath).name)

  /**
   * Each call gets its own handler, typed as ReadFileToolHandler so that the chat can follow its
   * ReadFileHandlerState; the tool's file system is passed on to it.
   */
  override fun createHandler(context: ToolContext, args: ReadFileArgs): ReadFileToolHandler = ReadFileHandlerImpl(context, fileSystem, args)
}
