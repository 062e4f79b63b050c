package com.android.studiobot.agentsdk.tools

import com.intellij.openapi.project.Project

/**
 * Metadata about a [ToolSet] that we may be able to check to see if it should be part of [Tool]
 * resolution.
 *
 * Keeps track of what we had to do at runtime to resolve conditional tool sets, i.e. the predicate,
 * and the else option if the predicate was false.
 */
internal data class ToolSetData(
  val toolSet: ToolSet,
  val predicate: ((Project?) -> Boolean)? = null,
  val elseToolSet: ToolSet? = null,
  val elsePredicate: ((Project?) -> Boolean)? = null,
)
