package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.ToolHandler
import kotlinx.coroutines.flow.StateFlow

/** One place a search found: the file, its path relative to the project, the 1-based line (-1: unknown) and that line's text. */
data class SearchResult(val absoluteFilePath: String, val relativePath: String, val line: Int, val lineText: String)

/** A tool call that searches for [terms]; the chat lists its [searchResults] and opens one on [onResultClick]. */
interface SearchResultsToolHandler : ToolHandler {
  val terms: List<String>
  val searchResults: StateFlow<List<SearchResult>>
  val onResultClick: (SearchResult) -> Unit
}

/** A search over the project's code by its symbols. */
interface SearchCodebaseToolHandler : SearchResultsToolHandler

/** A symbol could not be resolved, for the [reason] given to the model; [isAiExclude] when a file it needs is excluded. */
class SymbolResolutionException(val reason: String, val isAiExclude: Boolean = false) : Exception(reason)
