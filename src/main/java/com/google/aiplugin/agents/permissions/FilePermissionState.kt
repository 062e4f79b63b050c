package com.google.aiplugin.agents.permissions

import com.intellij.openapi.util.io.FileUtil
import org.jetbrains.annotations.CheckReturnValue
import java.io.File

data class FilePermissionState(
  val included: List<File> = emptyList(),
  val excluded: List<File> = emptyList()
) : PermissionState() {

  override fun toString(): String = "included=$included, excluded=$excluded"

  /** Checks if the decision for a file is an approval. */
  fun isIncluded(file: File): Boolean = getDecision(file) is PermissionDecision.Approved
  /** Checks if the decision for a file is a denial. */
  fun isExcluded(file: File): Boolean = getDecision(file) is PermissionDecision.Denied

  /**
   * Determines the decision for a file based on its closest ancestor.
   * The closest ancestor's rule (included vs. excluded) wins.
   * If there's a tie (e.g., same directory is in both lists), excluded wins.
   *
   * If neither list covers the file, the decision is ASK. If only the included list covers it, the
   * decision is Approved.
   */
  fun getDecision(file: File): PermissionDecision {
    // Find the most specific included rule that matches the file.
    var mostSpecificIncluded: File? = null
    // Every match is an ancestor of the file, so the matches lie on one chain and the strict check
    // keeps the deepest. On a duplicate entry, the first one seen stays.
    for (root in included) {
      if (root.isSameOrAncestor(file, isStrict = false) &&
        (mostSpecificIncluded == null || mostSpecificIncluded.isSameOrAncestor(root, isStrict = true))
      ) {
        mostSpecificIncluded = root
      }
    }

    // Find the most specific excluded rule that matches the file.
    var mostSpecificExcluded: File? = null
    for (root in excluded) {
      if (root.isSameOrAncestor(file, isStrict = false) &&
        (mostSpecificExcluded == null || mostSpecificExcluded.isSameOrAncestor(root, isStrict = true))
      ) {
        mostSpecificExcluded = root
      }
    }

    // Now, compare the two matching most specific rules. The deeper path is more specific. If the two
    // paths are the same, the result is ambiguous and treated as DENIED.
    return when {
      // No rules that matched the file, so return ASK to let the user decide.
      mostSpecificIncluded == null && mostSpecificExcluded == null -> PermissionDecision.ASK
      // If we have both matching include and exclude ancestors: if equal path, return DENIED, otherwise
      // whichever of the two lies inside the other wins; unrelated paths are DENIED.
      mostSpecificIncluded != null && mostSpecificExcluded != null -> when {
        FileUtil.pathsEqual(mostSpecificIncluded.path, mostSpecificExcluded.path) -> PermissionDecision.DENIED
        // The included rule is a strict ancestor of the excluded one, so the exclusion is deeper
        // and wins. For example, with included /a, excluded /a/b and file /a/b/c, the result is
        // DENIED.
        mostSpecificIncluded.isSameOrAncestor(mostSpecificExcluded, isStrict = true) ->
          PermissionDecision.DENIED
        // The exclusion is the outer rule and the inclusion is carved out inside it. For example,
        // with excluded /a, included /a/b and file /a/b/c, the result is APPROVED.
        mostSpecificExcluded.isSameOrAncestor(mostSpecificIncluded, isStrict = true) ->
          PermissionDecision.APPROVED
        else -> PermissionDecision.DENIED
      }
      // The file is included if there is a most specific included ancestor that contains it
      mostSpecificIncluded != null ->
        PermissionDecision.Approved(hints = setOf(this, mostSpecificIncluded))
      else -> PermissionDecision.DENIED
    }
  }

  /**
   * Finds the deepest ancestor of the file in the chosen list that is not shadowed by a rule in the
   * opposite list.
   */
  fun findCoveringAncestor(file: File, searchInIncluded: Boolean): File? {
    val listToSearch = if (searchInIncluded) included else excluded
    val oppositeList = if (searchInIncluded) excluded else included

    // All candidates are ancestors of the file, so a longer path is a deeper one, and "*" (length
    // 1) is tried last. An opposite "*" never shadows, since it cannot lie inside an ancestor.
    return listToSearch
      .filter { it.isSameOrAncestor(file, isStrict = false) }
      .sortedByDescending { it.path.length }
      .firstOrNull { ancestor ->
        // An ancestor is a valid covering rule if no rule in the *opposite*
        // list is a strict sub-path of ancestor and itself covers the file.
        // This ensures we find the "deepest" valid covering rule.
        oppositeList.none { shadowingRule ->
          shadowingRule.path != "*" &&
            ancestor.isSameOrAncestor(shadowingRule, isStrict = true) &&
            shadowingRule.isSameOrAncestor(file, isStrict = false)
        }
      }
  }

  /**
   * Only the path strings are stored, and fromSerializedString rebuilds each File from its path.
   */
  override fun toSerializedString(): String =
    serializeLists(included.map { it.path }, excluded.map { it.path })

  companion object {

    /** Returns a new FilePermissionState with specified files removed and/or included */
    @CheckReturnValue
    fun PermissionState?.updateIncludedFiles(
      add: List<File> = emptyList(),
      remove: List<File> = emptyList(),
    ): FilePermissionState {
      // An all-files request replaces both lists rather than merging with them.
      if (add.isAllFiles()) {
        return if (this is FilePermissionState) {
          // comply with user request to add super-root - move that to the included list, and drop any exclude list
          copy(
            included = listOf(File("*")),
            excluded = emptyList(),
          )
        } else {
          // replace it all with a top-level inclusion
          FilePermissionState(listOf(File("*")))
        }
      }
      // Cast state based on type to make up an initial value if we don't have one yet, or if we were
      // switched from a simple approved/denied state
      val toModify = when (this) {
        is FilePermissionState -> this
        is SimplePermissionState -> FilePermissionState(
          if (decision is PermissionDecision.Approved) listOf(File("*")) else emptyList(),
          if (decision is PermissionDecision.Denied) listOf(File("*")) else emptyList()
        )
        else -> FilePermissionState()
      }

      // Removing the entries at or under each added path from both lists lets an added parent
      // replace narrower rules. For example, with included [/a/b], excluded [/a/c] and add [/a],
      // both lists end up empty before /a is added.
      val included = toModify.included
        .removeColliding(remove)
        .removeColliding(add)
      val excluded = toModify.excluded
        .removeColliding(remove)
        .removeColliding(add)
      // If the kept entries already approve the file, or another addition is its strict ancestor,
      // the file is skipped. A kept entry shadowed by a deeper exclusion does not approve it.
      val newIncluded = add.filter { file ->
        // the remaining entries do not already approve this file
        // AND no other addition is a strict ancestor of it (we don't need it at all)
        !FilePermissionState(included, excluded).isIncluded(file) &&
          add.none { !FileUtil.filesEqual(it, file) && it.isSameOrAncestor(file, isStrict = true) }
      }

      // distinct() relies on File equality, so paths spelled differently can both stay.
      return toModify.copy(included = (included + newIncluded).distinct(), excluded)
    }

    /** Returns a new FilePermissionState with specified files removed and/or excluded */
    @CheckReturnValue
    fun PermissionState?.updateExcludedFiles(
      add: List<File> = emptyList(),
      remove: List<File> = emptyList(),
    ): FilePermissionState {
      if (add.isAllFiles()) {
        return if (this is FilePermissionState) {
          // comply with user request to add super-root - move that to the exclude list, and drop any include list
          copy(
            included = emptyList(),
            excluded = listOf(File("*")),
          )
        } else {
          // replace it all with a top-level exclude
          FilePermissionState(excluded = listOf(File("*")))
        }
      }
      // Cast state based on type to make up an initial value if we don't have one yet
      val toModify = when (this) {
        is FilePermissionState -> this
        is SimplePermissionState -> FilePermissionState(
          if (decision is PermissionDecision.Approved) listOf(File("*")) else emptyList(),
          if (decision is PermissionDecision.Denied) listOf(File("*")) else emptyList()
        )
        else -> FilePermissionState()
      }

      // This mirrors updateIncludedFiles, with the roles of the two lists swapped.
      val included = toModify.included
        .removeColliding(remove)
        .removeColliding(add)
      val excluded = toModify.excluded
        .removeColliding(remove)
        .removeColliding(add)
      val newExcluded = add.filter { file ->
        // the remaining entries do not already deny this file
        // AND no other addition is a strict ancestor of it (we don't need it at all)
        !FilePermissionState(included, excluded).isExcluded(file) &&
          add.none { !FileUtil.filesEqual(it, file) && it.isSameOrAncestor(file, isStrict = true) }
      }

      return toModify.copy(included, (excluded + newExcluded).distinct())
    }

    private fun List<File>.removeColliding(removals: List<File>): List<File> {
      if (removals.isEmpty()) {
        // nothing to remove
        return this
      }
      // A normal removal never drops "*", because "*" is never within another path. Only an
      // explicit "*" removal clears it.
      return filter { existing ->
        removals.none { toRemove ->
          // a "*" removal only drops the "*" entry itself; otherwise drop anything at or under the removal
          if (toRemove.path == "*") existing.path == "*"
          else toRemove.isSameOrAncestor(existing, isStrict = false)
        }
      }
    }

    fun fromSerializedString(s: String): FilePermissionState {
      val (included, excluded) = deserializeLists(s)
      return FilePermissionState(
        included = included.map { File(it) },
        excluded = excluded.map { File(it) }
      )
    }

    /**
     * Returns true if this file is the other file or one of its ancestors; with [isStrict], only a proper
     * ancestor counts. The "*" entry is an ancestor of everything.
     */
    private fun File.isSameOrAncestor(other: File, isStrict: Boolean): Boolean {
      if (this.path == "*") {
        // "*" is a strict ancestor of every path except itself, and a non-strict ancestor of
        // everything.
        return if (isStrict) other.path != "*" else true
      }
      if (other.path == "*") {
        // "*" can't be within anything else
        return false
      }
      return com.intellij.openapi.util.io.FileUtil.isAncestor(this, other, isStrict)
    }
  }
}
