/*
 * Decides whether a URL is allowed from lists of included and excluded URL roots, and builds
 * updated copies of those lists. getDecision uses urlMatches to find the most specific matching
 * root in each list, then lets the deeper of the two win. updateIncludedUrls and
 * updateExcludedUrls first turn any prior state (URL lists, a simple decision, or null) into URL
 * lists. They then drop entries that collide with the removals or additions, and append only the
 * broadest new roots. toSerializedString and fromSerializedString convert the two lists to and
 * from one string.
 */
package com.google.aiplugin.agents.permissions

import org.jetbrains.annotations.CheckReturnValue

data class UrlPermissionState(val included: List<String> = listOf(), val excluded: List<String> = listOf()) : PermissionState() {

  override fun toString(): String {
    return "included=${included}, excluded=${excluded}"
  }

  override fun toSerializedString(): String {
    return serializeLists(included, excluded)
  }

  fun isIncluded(url: String): Boolean {
    return getDecision(url) is PermissionDecision.Approved
  }

  fun isExcluded(url: String): Boolean {
    return getDecision(url) is PermissionDecision.Denied
  }

  fun getDecision(url: String): PermissionDecision {
    var bestInclusion: String? = null
    var bestExclusion: String? = null
    for (root in included) {
      // A later root replaces the current best only if it lies under it, so the deepest root wins.
      // Among unrelated matching roots, the first one found is kept.
      if (urlMatches(root, url) && (bestInclusion == null || urlMatches(bestInclusion, root))) {
        bestInclusion = root
      }
    }
    for (root in excluded) {
      if (urlMatches(root, url) && (bestExclusion == null || urlMatches(bestExclusion, root))) {
        bestExclusion = root
      }
    }
    if (bestInclusion == null && bestExclusion == null) {
      return PermissionDecision.ASK
    }
    if (bestInclusion != null && bestExclusion != null) {
      // An identical root in both lists resolves to denial.
      if (bestInclusion == bestExclusion) {
        return PermissionDecision.DENIED
      }
      // The exclusion lies under the inclusion, so it is more specific and denies.
      if (urlMatches(bestInclusion, bestExclusion)) {
        return PermissionDecision.DENIED
      }
      // The inclusion is the more specific root here, so it approves.
      if (urlMatches(bestExclusion, bestInclusion)) {
        return PermissionDecision.APPROVED
      }
      return PermissionDecision.DENIED
    }
    return if (bestInclusion != null) PermissionDecision.APPROVED else PermissionDecision.DENIED
  }

  companion object {

    @CheckReturnValue
    fun PermissionState?.updateIncludedUrls(
      add: List<String> = listOf(),
      remove: List<String> = listOf(),
    ): UrlPermissionState {
      // The state collapses to a single "*" inclusion and all exclusions are cleared, without
      // looking at remove.
      if (add.isAllMatch()) {
        return when (this) {
          is UrlPermissionState -> this.copy(included = listOf("*"), excluded = listOf())
          else -> UrlPermissionState(included = listOf("*"))
        }
      }
      // An Approved simple decision becomes an included "*", and a Denied one becomes an excluded
      // "*". Any other decision leaves both lists empty.
      val current =
        when (this) {
          is UrlPermissionState -> this
          is SimplePermissionState ->
            UrlPermissionState(
              included =
                when (this.decision) {
                  is PermissionDecision.Approved -> listOf("*")
                  else -> listOf()
                },
              excluded =
                when (this.decision) {
                  is PermissionDecision.Denied -> listOf("*")
                  else -> listOf()
                },
            )
          else -> UrlPermissionState()
        }
      // Included roots lying under an added root are dropped, since the added root will cover
      // them.
      val prunedIncluded = removeColliding(removeColliding(current.included, remove), add)
      val prunedExcluded = removeColliding(current.excluded, remove)
      val cleanedExcluded = removeColliding(prunedExcluded, add)
      // Keeps added roots not already covered by a surviving inclusion and not nested under
      // another added root. Exact duplicates in add pass this filter, and distinct merges them
      // afterwards.
      val bestOnly =
        add.filter { test ->
          prunedIncluded.none { curr -> urlMatches(curr, test) } &&
            add.none { curr -> curr != test && urlMatches(curr, test) }
        }
      val newIncluded = (prunedIncluded + bestOnly).distinct()
      return current.copy(included = newIncluded, excluded = cleanedExcluded)
    }

    @CheckReturnValue
    fun PermissionState?.updateExcludedUrls(
      add: List<String> = listOf(),
      remove: List<String> = listOf(),
    ): UrlPermissionState {
      if (add.isAllMatch()) {
        return when (this) {
          is UrlPermissionState -> this.copy(included = listOf(), excluded = listOf("*"))
          else -> UrlPermissionState(excluded = listOf("*"))
        }
      }
      val current =
        when (this) {
          is UrlPermissionState -> this
          is SimplePermissionState ->
            UrlPermissionState(
              included =
                when (this.decision) {
                  is PermissionDecision.Approved -> listOf("*")
                  else -> listOf()
                },
              excluded =
                when (this.decision) {
                  is PermissionDecision.Denied -> listOf("*")
                  else -> listOf()
                },
            )
          else -> UrlPermissionState()
        }
      // Mirrors updateIncludedUrls with the roles of the two lists swapped.
      val prunedIncluded = removeColliding(current.included, remove)
      val prunedExcluded = removeColliding(removeColliding(current.excluded, remove), add)
      val cleanedIncluded = removeColliding(prunedIncluded, add)
      val bestOnly =
        add.filter { test ->
          prunedExcluded.none { curr -> urlMatches(curr, test) } &&
            add.none { curr -> curr != test && urlMatches(curr, test) }
        }
      val newExcluded = (prunedExcluded + bestOnly).distinct()
      return current.copy(included = cleanedIncluded, excluded = newExcluded)
    }

    // A "*" removal only drops a literal "*" entry; other removals drop every entry they match.
    private fun removeColliding(list: List<String>, removals: List<String>): List<String> {
      if (removals.isEmpty()) {
        return list
      }
      return list.filter { existing ->
        removals.none { rem ->
          if (rem == "*") {
            existing == "*"
          } else {
            urlMatches(rem, existing)
          }
        }
      }
    }

    fun fromSerializedString(s: String): UrlPermissionState {
      val (included, excluded) = deserializeLists(s)
      return UrlPermissionState(included = included, excluded = excluded)
    }

    // A prefix only matches when it ends at a URL separator or is followed by one.
    fun urlMatches(baseUrl: String, url: String): Boolean {
      if (baseUrl == "*") {
        return true
      }
      if (url == baseUrl) {
        return true
      }
      if (!url.startsWith(baseUrl)) {
        return false
      }
      // A base that already ends in a separator cannot stop partway through a path segment, so the
      // prefix test alone is enough.
      val endsWithPathChar =
        baseUrl.lastOrNull()?.let { lastChar -> lastChar == '/' || lastChar == '?' || lastChar == '#' || lastChar == ';' || lastChar == '&' } ?: false
      if (endsWithPathChar) {
        return true
      }
      val charAfterRoot = url.getOrNull(baseUrl.length)
      if (charAfterRoot != null) {
        return charAfterRoot == '/' || charAfterRoot == '?' || charAfterRoot == '#' || charAfterRoot == ';' || charAfterRoot == '&'
      }
      return true
    }
  }
}
