/*
 * Checks that ReflectionUtil.instantiateArgs builds a tool's argument class from a raw map,
 * converting enum names, numbers, lists and nested maps. It also checks that a bad map fails with
 * an IllegalArgumentException naming the offending arguments.
 */
package com.android.studiobot.agentsdk.tools

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ReflectionUtilTest {
  private fun failure(args: Map<String, Any?>) =
    assertFailsWith<IllegalArgumentException> { ReflectionUtil.instantiateArgs(ShapeArgs::class, args) }.message

  @Test
  fun `raw arguments are converted to the argument class`() {
    // Numbers are narrowed to Int by truncation, so 1.9 becomes 1, and the nested 5.0 becomes
    // Inner.a while Inner.b keeps its default.
    assertEquals(
      ShapeArgs(Color.GREEN, listOf(1, 2), Inner(5)),
      ReflectionUtil.instantiateArgs(ShapeArgs::class, mapOf("c" to "GREEN", "l" to listOf(1.9, 2L), "i" to mapOf("a" to 5.0))),
    )
    assertEquals(SumTool.Args(3), ReflectionUtil.instantiateArgs(SumTool.Args::class, mapOf("a" to 3.7)))
  }

  @Test
  fun `unknown, missing and ill-typed arguments are named`() {
    assertEquals("No such argument `y` for tool. Valid arguments are: c, l, i", failure(mapOf("y" to 1)))
    assertEquals("Missing required arguments: l, i", failure(mapOf("c" to "RED")))
    assertEquals(
      "Missing required argument: a",
      assertFailsWith<IllegalArgumentException> { ReflectionUtil.instantiateArgs(SumTool.Args::class, mapOf()) }.message,
    )
    // Enum names match case-sensitively, so "red" fails although RED exists.
    assertEquals("invalid enum variant: red", failure(mapOf("c" to "red", "l" to listOf<Int>(), "i" to mapOf("a" to 1))))
  }
}
