/*
 * Implements an agent tool that resolves a symbol name to one or more declarations and collects
 * usages of them across the project. handle() first resolves declarations in a read action that
 * waits for smart mode and committed documents. It then derives usage targets, which are used only
 * to classify hits. For each declaration and its extra search targets it runs the platform
 * find-usages handler, or a plain reference search when no handler exists. Each hit is filtered by
 * the requested usage type and exclusion status, ranked, and collected into a set. The sorted hits
 * fill a state flow of clickable results capped at maxResults, and the reply is JSON that points
 * to a JSONL file holding the full list when the cap is exceeded.
 */
package com.google.aiplugin.agents.tools.search

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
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
import com.intellij.find.findUsages.FindUsagesManager
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiCompiledElement
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.usageView.UsageInfo
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageTargetUtil
import com.intellij.usages.impl.rules.UsageType
import com.intellij.usages.impl.rules.UsageTypeProvider
import com.intellij.usages.impl.rules.UsageTypeProviderEx
import com.intellij.util.Processor
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.util.Collections
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlin.jvm.Transient
import org.jetbrains.annotations.Nls

/**
 * A tool that finds all usages of the symbol with the given name.
 */
@ToolDescription(
  summary = "Finds all references and declarations of a symbol (class, method, variable, or Android resource) across the entire project using semantic analysis",
  instructions =
    """Unlike text-based searches (grep), this tool understands symbol relationships. For example, searching for a string resource ID will return both its code usages (R.string.name) and its declarations across all translation files (strings.xml, values-es/strings.xml, etc.).

IMPORTANT: If a symbol is common or the first attempt fails, provide 'contextFile' and 'contextSnippet' (the code where the symbol is referenced) to help the tool resolve the exact declaration.

General tip: use this tool before editing any declaration names or type signatures, as the usages may need to be edited first.""",
  examples = [
    "find_usages(symbol = \"MyClass\")",
    "find_usages(symbol = \"some_method\", contextFile = \"/path/to/src/MentionsMethod.kt\")",
    "find_usages(symbol = \"foo\", contextSnippet = \"fun foo() {\", contextFile = \"/path/to/src/MentionsFoo.kt\")",
  ],
)
@ToolResult(
  description =
    "A structured list of occurrences, including the file path, line number, line text, and the type of usage (e.g., 'Resource declaration', 'Method call', 'Field access').",
)
/**
 * maxResults caps both the results shown in the state flow and the list inlined in the JSON reply;
 * the full list is only ever available through the JSONL file.
 */
class FindUsagesTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  private val maxResults: Int = 20,
) : Tool<FindUsagesTool.Args> {
  override val name: String = "find_usages"
  override val icon = BasicToolIcon.SEARCH

  @Nls
  override fun getRunningDisplayText(args: Args): String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.findUsages.running", args.symbol)

  @Nls
  override fun getCompletedDisplayText(args: Args): String =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.findUsages.completed", args.symbol)

  /**
   * Each call gets a new Handler, so the results flow and the set of collected usages are never
   * shared between calls.
   */
  override fun createHandler(context: ToolContext, args: Args): SearchCodebaseToolHandler =
    Handler(context, fileSystem, args, maxResults)

  /**
   * An unrecognised type value is not rejected; toUsageTypes maps it to an empty list, which
   * behaves the same as "all".
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "The target declaration name") val symbol: String,
    @ToolArgument(description = "An optional small snippet of surrounding text to help identify a specific declaration within a file") val contextSnippet: String = "",
    @ToolArgument(description = "Optional absolute path of the file in which the declaration resides; without this, search everywhere") val contextFile: String = "",
    @ToolArgument(description = "Optional type of usages to find: \"new\" for instance creation, \"read\" or \"write\" for value access, or \"declaration\" for declarations, or \"all\" (the default).") val type: String = "all",
  )

  class Handler(
    val context: ToolContext,
    private val fileSystem: VirtualFileSystem,
    val args: Args,
    private val maxResults: Int,
  ) : SearchCodebaseToolHandler {
    // Computed once per handler. An empty list means no filtering, so "all" and unknown strings
    // both keep every hit, while "write", for example, becomes [WRITE] and drops everything else.
    private val usageTypes = args.type.toUsageTypes()

    override val terms: List<String> = listOf(args.symbol)

    // Holds an empty list until handle() assigns the capped results in a single write near its
    // end.
    private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
    override val searchResults = _searchResults.asStateFlow()

    // The line passed here is -1 when processUsage could not determine the source line.
    override val onResultClick: (SearchResult) -> Unit = {
      navigateToPath(context.project, it.absoluteFilePath, it.line)
    }

    // Only SymbolResolutionException is turned into an error response; any other exception thrown
    // during the search propagates to the caller.
    override suspend fun handle(): Response {
      return try {
        // Both constraints make the read actions below wait until indexing is finished and pending
        // document edits are committed, so PSI reflects the current text.
        val inSmartMode = ReadConstraint.inSmartMode(context.project)
        val withDocumentsCommitted = ReadConstraint.withDocumentsCommitted(context.project)

        // 1. Resolve declarations in a read action
        val declarations = constrainedReadAction(inSmartMode, withDocumentsCommitted) {
          // Throws SymbolResolutionException when nothing resolves, which skips every later step
          // and lands in the catch at the end.
          findTargetDeclarations()
        }

        // 2. Find usage targets used to classify usages
        val targets = constrainedReadAction(inSmartMode, withDocumentsCommitted) {
          // The targets from all declarations are gathered into one array and passed to every
          // processUsage call, so classification sees every resolved declaration rather than just
          // the one being searched.
          declarations.flatMap { UsageTargetUtil.findUsageTargets(it).toList() }.toTypedArray()
        }

        // 3. Collect usages across all declarations and their search targets
        val usages = Collections.synchronizedSet(mutableSetOf<Usage>())
        val findUsagesManager = FindUsagesManager(context.project)

        for (declaration in declarations) {
          // A null result from the resolver is treated the same as having no extra targets.
          val searchTargets = SearchTargetResolver.resolveSearchTargets(declaration) ?: emptyList()
          // The declaration itself plus any additional search targets.
          val allTargets = (listOf(declaration) + searchTargets).distinct()

          // distinct() removes an extra target equal to the declaration, so that element is
          // searched only once.
          for (searchTarget in allTargets) {
            // The false argument requests a handler for a full usage search rather than for
            // in-editor highlighting.
            val handler = findUsagesManager.getFindUsagesHandler(searchTarget, false)

            // 4. Use the handler to process usages
            if (handler != null) {
              val options = handler.getFindUsagesOptions(null)
              // Returning true tells the handler to keep searching; hits without a PSI element are
              // skipped rather than stopping the search.
              val processor = Processor<UsageInfo> { usageInfo ->
                val element = usageInfo.element ?: return@Processor true
                processUsage(element, targets)?.let { usages.add(it) }
                true
              }

              // Primary and secondary elements are processed in two separate read actions, so the
              // read lock is released between them.
              runReadAction {
                for (element in handler.primaryElements) {
                  handler.processElementUsages(element, processor, options)
                }
              }
              runReadAction {
                for (element in handler.secondaryElements) {
                  handler.processElementUsages(element, processor, options)
                }
              }
            } else {
              // Fallback for targets without a handler
              runReadAction {
                // Fallback path: each reference is checked for read access and cancellation, then
                // classified exactly like handler hits; returning true continues the iteration.
                ReferencesSearch.search(searchTarget).forEach { reference ->
                  ThreadingAssertions.assertReadAccess()
                  Cancellation.checkCancelled()

                  val element = reference.element
                  processUsage(element, targets)?.let { usages.add(it) }
                  true
                }
              }
            }
          }
        }

        // 5. Sort usages by rank, file, line number and line text.
        val sortedUsages = usages.toList().sortedWith(compareBy({ it.rank }, { it.file }, { it.lineNumber }, { it.lineText }))

        // Sorting is ascending, so lower ranks come first. For example, a write in project source
        // (rank 1) precedes a read inside a jar (4 + 2000 = 2006); ties fall back to path, then
        // line, then text.
        _searchResults.value = sortedUsages.take(maxResults).map { usage ->
          val virtualFile = fileSystem.findFileByPath(usage.file)

          // Fall back to the absolute path when no project-relative path is available.
          val relativePath = virtualFile?.projectRelativePath(context.project)
            ?: usage.file

          SearchResult(
            absoluteFilePath = usage.file,
            relativePath = relativePath,
            line = usage.lineNumber,
            lineText = usage.lineText,
          )
        }

        // HTML escaping is disabled so that characters such as < and > in code lines appear
        // literally. Gson skips transient fields, so rank does not appear in the output.
        val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
        // The usages set and sortedUsages have the same size, so the count in the message equals
        // the number of lines written to the JSONL file.
        if (usages.size > maxResults) {
          // Write the full list to a JSONL file.
          val jsonlFile = context.sessionStorage.getToolStorage("find_usages").getUniqueFile("find_usages", "jsonl")
          jsonlFile.writeJsonl(sortedUsages)

          Response.success(
            """
            There are ${usages.size} occurrences. You can obtain the full list by reading the JSONL file
            $jsonlFile
            which contains one match per line.

            Here are the first $maxResults occurrences (sorted by prominence):
            """
              .trimIndent() + "\n${gson.toJson(sortedUsages.take(maxResults))}"
          )
        } else {
          Response.success(gson.toJson(sortedUsages))
        }
      } catch (e: SymbolResolutionException) {
        // The exception's reason becomes the error text returned to the agent.
        Response.error(e.reason, Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
    }

    // Must run under a read lock; the exception thrown for an empty result is caught in handle()
    // and reported as an error response.
    @RequiresReadLock
    fun findTargetDeclarations(): List<PsiElement> {
      val declarations =
        DeclarationResolver.resolve(
          project = context.project,
          symbol = args.symbol,
          contextSnippet = args.contextSnippet,
          contextFile = args.contextFile,
          fileSystem = fileSystem,
          permissions = context.permissions,
        )

      if (declarations.isEmpty()) {
        throw SymbolResolutionException("failed to identify the target declaration")
      }

      return declarations
    }

    // Returns null when the usage type is filtered out, when the element has no containing or
    // virtual file, or when the file is excluded or blocked. The type filter runs first, so
    // rejected hits never touch the file system.
    @RequiresReadLock
    fun processUsage(element: PsiElement, targets: Array<UsageTarget>): Usage? {
      val usageType = getUsageType(element, targets)

      if (usageTypes.isNotEmpty() && usageType !in usageTypes) return null
      val containingFile = element.containingFile ?: return null
      val virtualFile = containingFile.viewProvider.virtualFile ?: return null

      // Skip files excluded by .aiexclude or blocked by the agent permissions.
      if (
        AiExcludeService.getInstance(context.project).getExclusionStatus(virtualFile).isBlocked(context.permissions)
      )
        return null

      // This path is what marks library hits: paths inside archives contain ".jar!", which the
      // ranking below tests for.
      val path = virtualFile.path

      // Fall back to an unknown line when the source line can't be determined.
      val (line, source) = element.lineWithSource() ?: (-1 to "")

      // 6. Ranking
      val baseRank = getRank(usageType)
      // The jar check is tested first, so a compiled element inside a jar gets only +2000. For
      // example, a READ in a jar ranks 2006, while a READ in a compiled element outside a jar
      // ranks 4004.
      val rank =
        when {
          // Usages inside a library jar, add 2000 to rank
          path.contains(".jar!") -> baseRank + 2000

          // Compiled elements, add 4000 to rank
          element is PsiCompiledElement -> baseRank + 4000

          else -> baseRank
        }
      // type is null when no provider classified the hit, and lineText is trimmed so that sorting
      // and output ignore indentation.
      return Usage(type = usageType?.toString(), file = path, lineNumber = line, lineText = source.trim(), rank = rank)
    }

    // A hit inside a comment, including a comment element itself, is classified as a comment usage
    // before any provider is asked. Otherwise providers are consulted in extension order, and the
    // first non-null answer wins.
    @RequiresReadLock
    private fun getUsageType(element: PsiElement, targets: Array<UsageTarget>): UsageType? {
      if (PsiTreeUtil.getParentOfType(element, PsiComment::class.java, false) != null) {
        return UsageType.COMMENT_USAGE
      }
      for (provider in UsageTypeProvider.EP_NAME.extensionList) {
        val usageType =
          if (provider is UsageTypeProviderEx) {
            provider.getUsageType(element, targets)
          } else {
            // Providers that do not implement UsageTypeProviderEx only support the single-argument
            // form, which ignores targets.
            @Suppress("DEPRECATION") provider.getUsageType(element)
          }
        if (usageType != null) return usageType
      }
      return null
    }

    // Matching is exact and case-sensitive, so "Read" falls to the else branch and disables
    // filtering.
    fun String.toUsageTypes(): List<UsageType> =
      when (this) {
        "all" -> emptyList()
        "declaration" ->
          listOf(
            UsageType.CLASS_FIELD_DECLARATION,
            UsageType.CLASS_LOCAL_VAR_DECLARATION,
            UsageType.CLASS_METHOD_PARAMETER_DECLARATION,
          )
        "new" ->
          listOf(UsageType.CLASS_NEW_OPERATOR, UsageType.CLASS_NEW_ARRAY, UsageType.CLASS_ANONYMOUS_NEW_OPERATOR)
        "read" -> listOf(UsageType.READ)
        "write" -> listOf(UsageType.WRITE)
        else -> emptyList()
      }

    // Lower numbers are treated as more prominent. Both null and UNCLASSIFIED map to 1000, and any
    // type not listed here maps to 50, placing it between annotations (20) and imports (100).
    private fun getRank(usageType: UsageType?): Int =
      when (usageType) {
        UsageType.WRITE -> 1

        UsageType.CLASS_NEW_OPERATOR,
        UsageType.CLASS_NEW_ARRAY,
        UsageType.CLASS_ANONYMOUS_NEW_OPERATOR -> 2

        UsageType.CLASS_FIELD_DECLARATION,
        UsageType.CLASS_LOCAL_VAR_DECLARATION,
        UsageType.CLASS_METHOD_PARAMETER_DECLARATION -> 3

        UsageType.READ -> 4

        UsageType.CLASS_STATIC_MEMBER_ACCESS,
        UsageType.RECURSION,
        UsageType.DELEGATE_TO_SUPER,
        UsageType.DELEGATE_TO_ANOTHER_INSTANCE -> 5

        UsageType.PATTERN,
        UsageType.CLASS_INSTANCE_OF,
        UsageType.CLASS_CAST_TO -> 10

        UsageType.ANNOTATION -> 20
        UsageType.CLASS_IMPORT -> 100
        UsageType.LITERAL_USAGE -> 150
        UsageType.COMMENT_USAGE -> 200
        UsageType.UNCLASSIFIED -> 1000
        null -> 1000
        else -> 50
      }
  }

  /**
   * rank is marked transient, so Gson leaves it out of JSON output, although it still takes part
   * in equals and therefore in the set's deduplication. The default of 1000 matches the rank given
   * to unclassified hits.
   */
  data class Usage(
    val type: String? = null,
    val file: String,
    val lineNumber: Int,
    val lineText: String,
    @Transient val rank: Int = 1000,
  )
}
