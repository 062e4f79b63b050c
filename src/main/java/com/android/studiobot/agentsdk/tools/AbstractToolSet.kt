/*
 * Backs ToolSet properties with constructor values: null instruction, not deferred, and no
 * dependencies by default.
 */
package com.android.studiobot.agentsdk.tools

abstract class AbstractToolSet(
  override val id: ToolSetId,
  override val instruction: String? = null,
  override val isDeferred: Boolean = false,
  override val dependencies: List<ToolSetId> = emptyList(),
) : ToolSet
