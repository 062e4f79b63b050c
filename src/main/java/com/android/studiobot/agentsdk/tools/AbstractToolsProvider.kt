/*
 * Keeps a registry of tool sets keyed by ToolSetId, which subclasses fill through register and
 * then refine with the fluent ToolSetBuilder it returns. Each entry holds a primary set with an
 * optional predicate, plus an optional alternate set with its own predicate. getInstance picks
 * between them for a given project. Builder calls never mutate a ToolSetImpl; they build a new one
 * and overwrite the map entry. For that reason they must follow register for the same id.
 */
package com.android.studiobot.agentsdk.tools

import com.intellij.openapi.project.Project
import kotlin.reflect.KClass

/** Base implementation of [ToolsProvider]. */
abstract class AbstractToolsProvider : ToolsProvider {

  private val toolSetMap: MutableMap<ToolSetId, ToolSetData> = mutableMapOf()

  /**
   * An unknown id gives null. With no predicate, or a predicate that passes, the primary set is
   * returned. Otherwise the alternate set is returned if it exists and its predicate passes or is
   * absent; for example, a failing predicate, an alternate set and no alternate predicate yield
   * the alternate set.
   */
  override fun getInstance(project: Project?, id: ToolSetId): ToolSet? {
    return toolSetMap[id]?.let {
      if (it.predicate == null) {
        it.toolSet
      } else {
        if (it.predicate(project)) {
          it.toolSet
        } else {
          it.elseToolSet?.takeIf { _ ->
            it.elsePredicate?.let { predicate -> predicate(project) } ?: true
          }
        }
      }
    }
  }

  /**
   * elseMode chooses whether edits apply to the alternate set or the primary one; only `else`
   * creates builders with it set.
   */
  inner class ToolSetBuilder(private val id: ToolSetId, private val elseMode: Boolean = false) {

    fun withInstructions(instruction: String): ToolSetBuilder {
      val data = toolSetMap[id]!!
      val new =
        if (elseMode) {
          val impl = data.elseToolSet as ToolSetImpl
          ToolSetImpl(id, impl.toolClasses, instruction, impl.isDeferred, impl.dependencies)
        } else {
          val impl = data.toolSet as ToolSetImpl
          ToolSetImpl(id, impl.toolClasses, instruction, impl.isDeferred, impl.dependencies)
        }
      if (elseMode) {
        toolSetMap[id] = ToolSetData(data.toolSet, data.predicate, new, data.elsePredicate)
      } else {
        toolSetMap[id] = ToolSetData(new, data.predicate)
      }
      return this
    }

    fun withDependencies(vararg ids: ToolSetId): ToolSetBuilder {
      val data = toolSetMap[id]!!
      val new =
        if (elseMode) {
          val impl = data.elseToolSet as ToolSetImpl
          ToolSetImpl(
            id,
            impl.toolClasses,
            impl.instruction,
            impl.isDeferred,
            dependencies = ids.toList(),
          )
        } else {
          val impl = data.toolSet as ToolSetImpl
          ToolSetImpl(
            id,
            impl.toolClasses,
            impl.instruction,
            impl.isDeferred,
            ids.toList(),
          )
        }
      if (elseMode) {
        toolSetMap[id] = ToolSetData(data.toolSet, data.predicate, new, data.elsePredicate)
      } else {
        toolSetMap[id] = ToolSetData(new, data.predicate)
      }
      return this
    }

    fun `else`(
      vararg toolClasses: KClass<out Tool<*>>,
      elsePredicate: ToolSetPredicate? = null,
    ): ToolSetBuilder {
      // An alternate builder cannot open another alternate; calling this from the primary builder
      // replaces any existing alternate.
      if (elseMode) throw RuntimeException("Cannot have else when already handling the elseToolSet")
      val data = toolSetMap[id]!!
      val elseToolSet = ToolSetImpl(id, toolClasses.toList())
      toolSetMap[id] = ToolSetData(data.toolSet, data.predicate, elseToolSet, elsePredicate)
      return ToolSetBuilder(id, true)
    }
  }

  protected fun register(
    id: ToolSetId,
    vararg toolClasses: KClass<out Tool<*>>,
    predicate: ToolSetPredicate? = null,
  ): ToolSetBuilder {
    // Duplicate ids are rejected. Because register is what inserts an id, the non-null lookups in
    // the builders it returns succeed.
    if (toolSetMap[id] != null) throw RuntimeException("Can't register 2 tool set with same id: ${id}")
    toolSetMap[id] = ToolSetData(ToolSetImpl(id, toolClasses.toList()), predicate)
    return ToolSetBuilder(id)
  }
}
