/*
 * Declares write_file, its serializable arguments, and the handler interface that exposes them,
 * plus a helper that creates a file on disk. The tool passes each call to a new
 * ActiveWriteFileHandler with its name, context, file system and args. createFile makes the
 * missing parent folders, creates the file, then refreshes the virtual file system so the new file
 * can be looked up.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studiobot.agentsdk.tools.ToolArgument
import com.android.studiobot.agentsdk.tools.ToolDescription
import com.android.studiobot.agentsdk.tools.ToolResult
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import java.io.IOException
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

/** The arguments of `write_file`. */
@Serializable
data class WriteFileToolArgs(
  @ToolArgument(description = "The absolute path of the file to create or overwrite") val absolutePath: String,
  @ToolArgument(description = "The complete new text of the file") val text: String,
)

/** Writes a whole file: the edit a `write_file` call asks for, with the file it creates or overwrites. */
interface WriteFileHandler : SingleFileEditHandler {
  val args: WriteFileToolArgs
}

@ToolDescription(
  summary = "Creates a file, or replaces the whole content of an existing file, with the given text",
  instructions = "Use this tool to create new files. To change part of an existing file, use replace_file_content instead; read an existing file before overwriting it. Missing parent folders are created.",
  examples = ["write_file(absolutePath = \"/path/to/src/NewFile.kt\", text = \"package a\\n\\nclass NewFile\\n\")"],
)
@ToolResult(description = "Whether the file was written")
class WriteFileTool(private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()) : Tool<WriteFileToolArgs> {
  override val name = "write_file"
  override val icon = BasicToolIcon.EDIT

  /**
   * As with the other edit tools, only the last path segment is shown, e.g. "/p/src/NewFile.kt"
   * appears as "NewFile.kt".
   */
  @Nls
  override fun getRunningDisplayText(args: WriteFileToolArgs): String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.editFile.running", File(args.absolutePath).name)

  @Nls
  override fun getCompletedDisplayText(args: WriteFileToolArgs): String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.editFile.completed", File(args.absolutePath).name)

  /**
   * A new handler per call; the tool's name and its file system are handed over with the
   * arguments.
   */
  override fun createHandler(context: ToolContext, args: WriteFileToolArgs): WriteFileHandler =
    ActiveWriteFileHandler(name, context, fileSystem, args)
}

/** Creates the empty file [absolutePath] and its missing parent folders; null when [fileSystem] cannot find it then. */
@Throws(IOException::class)
fun createFile(fileSystem: VirtualFileSystem, absolutePath: String): VirtualFile? {
  // This uses java.io.File on the raw path, so the file is created on the local disk whichever
  // fileSystem was passed in.
  val file = File(absolutePath)
  // The result of mkdirs is ignored; if a folder can't be made, createNewFile below throws
  // IOException. parentFile is null for a path with no parent, and then nothing is made.
  file.parentFile?.mkdirs()
  // createNewFile returns false when the path already exists; an existing regular file is kept as
  // it is, not emptied, but a directory at the path raises IOException.
  if (!file.createNewFile() && !file.isFile) throw IOException("$absolutePath exists and is not a file")
  // The refresh lets the virtual file system see a file created outside it; the result is null
  // when the path still can't be resolved.
  return fileSystem.refreshAndFindFileByPath(absolutePath)
}
