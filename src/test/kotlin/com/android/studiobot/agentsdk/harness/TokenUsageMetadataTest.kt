/*
 * Checks how TokenUsageMetadata prints its counts and how MutableTokenUsageMetadata becomes valid
 * and recomputes its total on update. The test also checks that a mutable and an immutable
 * instance with the same counts compare equal either way round.
 */
package com.android.studiobot.agentsdk.harness

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TokenUsageMetadataTest {
  @Test
  fun `usage prints its counts, the total only where it differs from their sum`() {
    // With no total given it equals 10 + 3 = 13, the sum, so the total is not printed.
    assertEquals("Used tokens: input=10, output=3", TokenUsageMetadata(10, 3).toString())
    // 20 differs from 10 + 3 = 13, so the total is printed.
    assertEquals("Used tokens: input=10, output=3, total=20", TokenUsageMetadata(10, 3, 20).toString())
    // A total of -1 marks the counts as missing, whatever the input and output counts are.
    assertEquals("Used tokens: not provided", TokenUsageMetadata(0, 0, -1).toString())
  }

  @Test
  fun `an update makes usage valid and recomputes the total`() {
    val usage = MutableTokenUsageMetadata()
    assertFalse(usage.isValid)
    // An update with no arguments is enough to make the usage valid; every count stays 0.
    usage.update()
    assertTrue(usage.isValid)
    assertEquals("Used tokens: input=0, output=0", usage.toString())

    val counted = MutableTokenUsageMetadata(10, 3)
    // Changing the output to 5 recomputes the total as 10 + 5 = 15.
    counted.update(outputTokenCount = 5)
    assertEquals(TokenUsageMetadata(10, 5, 15), counted)
    assertEquals(counted, TokenUsageMetadata(10, 5, 15))
  }
}
