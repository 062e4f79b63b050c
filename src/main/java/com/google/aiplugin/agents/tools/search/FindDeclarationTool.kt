/*
 * Exposes a "find_declaration" agent tool that resolves a symbol name, optionally narrowed by a
 * context file and snippet, to its declaration elements and reports them. Each call gets its own
 * Handler. The handler runs DeclarationResolver inside a read action that waits for smart mode and
 * committed documents, then expands each hit through SearchTargetResolver. Each hit becomes a
 * Result with file, line, qualified name, text and type, and is also published as a SearchResult
 * row in a state flow. The response is pretty-printed JSON; when there are more than maxResults
 * hits, all of them are written to a JSONL file and only the first maxResults are inlined.
 */
package com.google.aiplugin.agents.tools.search

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus.ERROR_OCCURRED
import com.google.aiplugin.agents.Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.getUniqueFile
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.projectRelativePath
import com.google.aiplugin.agents.writeJsonl
import com.google.aiplugin.agents.permissions.isBlocked
import com.android.studiobot.agentsdk.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.android.studiobot.agentsdk.tools.ToolDescription
import com.android.studiobot.agentsdk.tools.ToolResult
import com.google.gson.GsonBuilder
import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.annotations.RequiresReadLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary =
    "Finds the exact definition site of a symbol (class, method, variable, field, constant, or Android resource) across the project using semantic resolution.",
  instructions =
    """
This tool is a "smart jump-to-definition" that is superior to grep because it resolves references to their true source, even across languages. For example, it can jump from a Kotlin usage of an Android resource (e.g., `R.string.title`) directly to the corresponding `<string>` tag in `strings.xml`.

If you supply the name of a file where the symbol was referenced, and optionally the code snippet around the reference, this tool will find the exact declaration; otherwise it will return many matches by name.
""",
  examples =
    [
      "find_declaration(symbol = \"ClassName\")",
      "find_declaration(symbol = \"ClassName#foo\")",
      "find_declaration(symbol = \"fully.qualified.ClassName\")",
      "find_declaration(symbol = \"foo\", contextSnippet = \"val result = foo()\", contextFile = \"/path/to/src/File.kt\")",
    ],
)
@ToolResult(
  description =
    "If the declaration is found, the tool returns the absolute path of the containing file as well as the full text of the declaration (including docs)."
)
/**
 * maxResults only limits how many results are inlined in the response text; the state flow and the
 * JSONL file still receive every result.
 */
class FindDeclarationTool
constructor(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  private val maxResults: Int = 20,
) : Tool<FindDeclarationTool.Args> {
  override val name: String = "find_declaration"

  override val icon: BasicToolIcon
    get() = BasicToolIcon.SEARCH

  override fun getRunningDisplayText(args: Args): @Nls String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.findDeclaration.running", args.symbol)

  override fun getCompletedDisplayText(args: Args): @Nls String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.findDeclaration.completed", args.symbol)

  // A new Handler per invocation means search results from one call never leak into another.
  override fun createHandler(context: ToolContext, args: Args): SearchResultsToolHandler =
    Handler(context, fileSystem, args, maxResults)

  // Empty strings are the "not supplied" defaults and are passed to DeclarationResolver unchanged.
  @Serializable
  data class Args(
    @ToolArgument(
      description = "Name of the symbol to search (usually a variable or function name)"
    )
    val symbol: String,
    @ToolArgument(
      description =
        "An optional small snippet of surrounding text to help identify a specific symbol within a file"
    )
    val contextSnippet: String = "",
    @ToolArgument(
      description =
        "Optional absolute path of the file in which the symbol reference resides; without this, search everywhere"
    )
    val contextFile: String = "",
  )

  class Handler(
    val context: ToolContext,
    private val fileSystem: VirtualFileSystem,
    val args: Args,
    private val maxResults: Int,
  ) : SearchCodebaseToolHandler {
    override val terms = listOf(args.symbol)

    // Stays empty if resolution fails or finds nothing, because those paths return before the
    // assignment below.
    private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
    override val searchResults = _searchResults.asStateFlow()

    // The line can be -1 when the declaration's line is unknown or its file is blocked.
    override val onResultClick: (SearchResult) -> Unit = {
      navigateToPath(context.project, it.absoluteFilePath, it.line)
    }

    // Indexes must be ready and PSI must match the documents before resolving; if a write
    // interrupts, the block may rerun, which only overwrites the flow value again.
    override suspend fun handle(): Response =
      constrainedReadAction(ReadConstraint.inSmartMode(context.project),
          ReadConstraint.withDocumentsCommitted(context.project)) {
        doResolveSymbol()
      }

    @RequiresReadLock
    private fun doResolveSymbol(): Response {
      val project = context.project
      if (project.isDisposed) {
        return Response.error("project is closed", ERROR_OCCURRED)
      }

      val rawDeclarations =
        try {
          DeclarationResolver.resolve(
            project,
            args.symbol,
            args.contextSnippet,
            args.contextFile,
            fileSystem,
            permissions = context.permissions,
          )
        } catch (e: SymbolResolutionException) {
          // AI-exclude failures get their own status so callers can tell them apart from generic
          // resolution errors.
          return Response.error(
            e.reason,
            if (e.isAiExclude) ERR_FILE_BLOCKED_BY_AI_EXCLUDE else ERROR_OCCURRED,
          )
        }

      if (rawDeclarations.isEmpty()) {
        return Response.success("No matches found")
      }

      val declarations =
        rawDeclarations
          .flatMap {
            // A null expansion keeps the raw element; distinct drops duplicates when two raw hits
            // expand to the same target.
            SearchTargetResolver.resolveDeclarations(it) ?: listOf(it)
          }
          .distinct()

      val aiExcludeService = AiExcludeService.getInstance(project)
      // Declarations in files blocked for AI get placeholder text and no line number, but they are
      // still listed.
      val results = declarations.map { toResult(it, context, aiExcludeService) }

      _searchResults.value =
        results.map {
          val projectRelativeFilePath =
            findVirtualFile(it.containingFile, fileSystem)?.projectRelativePath(context.project)
          // Only the part after the last dot is searched, so "fully.qualified.ClassName" looks for
          // "ClassName"; "ClassName#foo" has no dot and is searched whole.
          val sourceLine = findLineWithSymbol(it.text, args.symbol.substringAfterLast('.'))
          SearchResult(
            absoluteFilePath = it.containingFile,
            relativePath = projectRelativeFilePath ?: it.containingFile,
            line = it.lineNumber ?: -1,
            lineText = sourceLine,
          )
        }
      return toResponse(results)
    }

    private fun findLineWithSymbol(text: String, symbolName: String): String {
      val symNameIdx = text.indexOf(symbolName)
      // When the symbol is absent, as with "<blocked_by_aiexclude>", the first line is used.
      if (symNameIdx == -1) return text.substringBefore('\n').trim()
      val lineStart = text.lastIndexOf('\n', symNameIdx).let { if (it == -1) 0 else it + 1 }
      val lineEnd = text.indexOf('\n', symNameIdx).let { if (it == -1) text.length else it }
      return text.substring(lineStart, lineEnd).trim()
    }

    private fun toResponse(results: List<Result>): Response {
      if (results.isEmpty()) {
        return Response.success("No matches found")
      }

      val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
      // A single hit is serialized as a bare object instead of an array.
      if (results.size == 1) {
        return Response.success(gson.toJson(results[0]))
      }

      if (results.size > maxResults) {
        val toolStorage = context.sessionStorage.getToolStorage("find_declaration")
        val file = toolStorage.getUniqueFile("find_declaration", "jsonl")
        // Sorting by file, then line (null lines first under compareBy), then type gives the file
        // a stable order; the inlined slice is not sorted.
        file.writeJsonl(
          results.sortedWith(
            compareBy(Result::containingFile, Result::lineNumber, Result::type)
          )
        )
        val prefix =
          """
            There are ${results.size} declarations. You can obtain the full list by reading the JSONL file
            $file
            which contains one match per line (containing file; line number; fully qualified name; element type; text snippet)

            Here are the first $maxResults declarations:
            """
            .trimIndent()
        // With 25 results and maxResults 20, the prefix names the file and 20 entries follow in
        // resolution order.
        return Response.success(prefix + "\n" + gson.toJson(results.take(maxResults)))
      }

      // Between 2 and maxResults results are returned as one JSON array.
      return Response.success(gson.toJson(results))
    }

    // Keeps at most the first 30 lines of the text.
    private fun truncateText(text: String): String {
      // Each loop step moves idx past the next newline. After 30 steps, any remaining text is cut
      // and marked; text with exactly 30 newline-ended lines is returned whole because idx equals
      // its length.
      var idx = 0
      for (i in (1..30)) {
        val nextIdx = text.indexOf('\n', idx)
        if (nextIdx == -1) return text
        idx = nextIdx + 1
      }
      if (idx < text.length) {
        return text.substring(0, idx) + "...truncated..."
      }

      return text
    }

    private fun toResult(
      element: PsiElement,
      context: ToolContext,
      aiExcludeService: AiExcludeService? = null,
    ): Result {
      // Text and file come from the navigation element, while the qualified name below still comes
      // from the original element.
      val declaration = element.navigationElement ?: element
      var text: String
      var line: Int? = null
      val declarationFile = declaration.containingFile?.viewProvider?.virtualFile
      if (declarationFile == null) {
        text = "<unknown>"
      } else {
        val exclusionStatus = aiExcludeService?.getExclusionStatus(declarationFile)
        val shouldSkip =
          exclusionStatus != null && exclusionStatus.isBlocked(context.permissions)
        if (shouldSkip) {
          text = "<blocked_by_aiexclude>"
        } else {
          line = lineNumber(declaration)
          text = declaration.text ?: "<unknown>"
          text = truncateText(text)
        }
      }

      val fqn = QualifiedNameProviderUtil.getQualifiedName(element) ?: "<unknown>"
      val type = guessType(declaration)
      val file = declarationFile?.path ?: "<unknown>"
      return Result(file, line, fqn, text, type)
    }
  }

  // Gson serializes these field names directly; lineNumber is null when the file is unknown or
  // blocked, and the other values fall back to "<unknown>".
  class Result(
    val containingFile: String,
    val lineNumber: Int?,
    val fullyQualifiedName: String,
    val text: String,
    val type: String?,
  )
}
