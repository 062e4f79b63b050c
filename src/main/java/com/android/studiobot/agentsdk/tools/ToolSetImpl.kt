package com.android.studiobot.agentsdk.tools

import com.intellij.openapi.project.Project
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance

/**
 * A [ToolSet] of tool classes; each [getTools] call makes the tools anew, or takes the object of a
 * tool that is one.
 */
internal class ToolSetImpl(
  id: ToolSetId,
  val toolClasses: List<KClass<out Tool<*>>>,
  instruction: String? = null,
  isDeferred: Boolean = false,
  dependencies: List<ToolSetId> = emptyList(),
) : AbstractToolSet(id, instruction, isDeferred, dependencies) {
  override fun getTools(project: Project?): List<Tool<*>> =
    toolClasses.map { it.objectInstance ?: it.createInstance() }

  override fun makeDeferred(): ToolSet = ToolSetImpl(id, toolClasses, instruction, true, dependencies)
}
