/*
 * Checks AbstractToolsProvider registration under ToolSetId.TASK through a small subclass.
 * Registering returns a set that takes instructions, dependencies and an else set with its own
 * predicate. getInstance gives the main set when its predicate holds, otherwise the else set when
 * its predicate holds, otherwise null. summary reduces a set to its tool names, instruction and
 * dependencies so that the results can be compared. The second test checks the two errors:
 * registering the same id twice, and calling else on an else set.
 */
package com.android.studiobot.agentsdk.tools

import com.android.studiobot.agentsdk.impl.tools.TaskTool
import kotlin.reflect.KClass
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class AbstractToolsProviderTest {
  private class Provider : AbstractToolsProvider() {
    /**
     * Passes predicate as a named argument because it follows the vararg tools.
     */
    fun task(vararg tools: KClass<out Tool<*>>, predicate: ToolSetPredicate? = null) =
      register(ToolSetId.TASK, *tools, predicate = predicate)
  }

  /**
   * Null stays null, so an absent set can be passed to assertNull.
   */
  private fun ToolSet?.summary() =
    this?.let { Triple(getTools().map { it.name }, instruction, dependencies) }

  @Test
  fun `a predicate picks the main set or the else set`() {
    // The main set uses SumTool with predicate main; the else set uses TaskTool with predicate
    // other and gets "else" and a TASK dependency.
    fun provider(main: Boolean, other: Boolean) = Provider().apply {
      task(SumTool::class, predicate = { main })
        .withInstructions("main")
        .`else`(TaskTool::class) { other }
        .withInstructions("else")
        .withDependencies(ToolSetId.TASK)
    }

    // With the main predicate true, the main set wins and has no dependencies.
    assertEquals(Triple(listOf("sum"), "main", listOf()), provider(true, false).getInstance(null, ToolSetId.TASK).summary())
    assertEquals(
      Triple(listOf("task"), "else", listOf(ToolSetId.TASK)),
      provider(false, true).getInstance(null, ToolSetId.TASK).summary(),
    )
    // With neither predicate true there is no set, and a provider with nothing registered also
    // gives null.
    assertNull(provider(false, false).getInstance(null, ToolSetId.TASK))
    assertNull(Provider().getInstance(null, ToolSetId.TASK))
  }

  @Test
  fun `an id registers once and an else set has no else`() {
    val provider = Provider()
    // else returns the else set, so later calls such as withInstructions apply to it.
    val elseSet = provider.task(SumTool::class).`else`(TaskTool::class)

    // A second registration under TASK fails.
    assertEquals(
      "Can't register 2 tool set with same id: TASK",
      assertFailsWith<RuntimeException> { provider.task(SumTool::class) }.message,
    )
    // An else set cannot have an else of its own.
    assertEquals(
      "Cannot have else when already handling the elseToolSet",
      assertFailsWith<RuntimeException> { elseSet.`else`(SumTool::class) }.message,
    )
  }
}
