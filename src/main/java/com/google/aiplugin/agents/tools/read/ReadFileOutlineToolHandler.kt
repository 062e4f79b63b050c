package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.ToolFileInfo
import kotlinx.coroutines.flow.StateFlow

/**
 * Reads a file's outline for a `read_file_outline` call: the chat shows the file, the page of
 * [items] out of [totalItems], and opens the file or an item on click.
 */
interface ReadFileOutlineToolHandler : ToolHandlerWithApproval {
  val args: ReadFileOutlineArgs
  override val state: StateFlow<DefaultToolStateWithApproval>
  val fileInfo: StateFlow<ToolFileInfo?>
  val items: StateFlow<List<StructureItem>>
  val totalItems: StateFlow<Int>
  val onFileClick: () -> Unit
  val onItemClick: (StructureItem) -> Unit
}
