/*
 * Checks that StudioBotFlags.getInstance answers from the first extension registered on its
 * extension point, looks it up on each call rather than once, and gives false and zero when no
 * extension is registered.
 */
package com.android.studio.ml.bot

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CurrentStudioBotFlagsTest {
  /**
   * The two constructor values set agent mode and the call limit; the query-state flag is the
   * negation of its argument so both arguments can be told apart.
   */
  private class Flags(private val agentMode: Boolean, private val llmCalls: Int) : StudioBotFlags {
    override fun isAgentModeEnabled() = agentMode
    override fun maxAgentLlmCalls() = llmCalls
    override fun isQueryStateInTimelineEnabled(isAgentMode: Boolean) = !isAgentMode
    override val isModelIdHintEnabled = true
    override fun areExternalModelsEnabled() = true
  }

  @Test
  fun `reads the first registered flags, else all disabled, anew on every call`() {
    val flags = StudioBotFlags.getInstance()
    assertFalse(flags.isAgentModeEnabled())
    assertFalse(flags.isModelIdHintEnabled)
    assertEquals(0, flags.maxAgentLlmCalls())

    val point = StudioBotFlags.EP_NAME.point
    // The two extensions differ in both values, so reading back true and -3 shows the first one
    // registered answers; -3 also shows the limit is passed through as given.
    point.registerExtension(Flags(agentMode = true, llmCalls = -3))
    point.registerExtension(Flags(agentMode = false, llmCalls = 50))
    try {
      assertTrue(flags.isAgentModeEnabled())
      assertEquals(-3, flags.maxAgentLlmCalls())
      assertTrue(flags.isModelIdHintEnabled)
      assertTrue(flags.isQueryStateInTimelineEnabled(false))
      assertFalse(flags.isQueryStateInTimelineEnabled(true))
      assertTrue(flags.areExternalModelsEnabled())
    } finally {
      // Unregistering by class removes both instances, and the check after it sees the disabled
      // answer again on the same flags object.
      point.unregisterExtension(Flags::class.java)
    }
    assertFalse(flags.isAgentModeEnabled())
  }
}
