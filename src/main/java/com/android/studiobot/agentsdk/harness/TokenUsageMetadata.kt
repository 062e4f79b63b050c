/*
 * Holds read-only token counts that can be stored under TOKEN_USAGE_METADATA_KEY in a metadata map
 * and printed in a compact form. A total of -1 means no usage was reported.
 */
package com.android.studiobot.agentsdk.harness

import java.util.Objects

open class TokenUsageMetadata(
    open val inputTokenCount: Long,
    open val outputTokenCount: Long,
    open val totalTokenCount: Long = inputTokenCount + outputTokenCount,
) {
  /**
   * The pair holds this instance itself, so a mutable subclass keeps changing while it sits inside
   * the map.
   */
  fun toMetadataPair(): Pair<String, TokenUsageMetadata> {
    return TOKEN_USAGE_METADATA_KEY to this
  }

  fun toMetadataMap(): Map<String, TokenUsageMetadata> {
    return mapOf(toMetadataPair())
  }

  override fun toString(): String {
    val sb = StringBuilder()
    sb.append("Used tokens: ")
    if (isValid) {
      sb.append("input=$inputTokenCount, output=$outputTokenCount")
      // The total is printed only when it differs from input plus output. Counts 3, 4, 7 give
      // "input=3, output=4", while 3, 4, 9 add ", total=9".
      if (totalTokenCount != inputTokenCount + outputTokenCount) {
        sb.append(", total=$totalTokenCount")
      }
    } else {
      sb.append("not provided")
    }
    return sb.toString()
  }

  // A total of -1 marks the metadata as not provided.
  val isValid: Boolean
    get() = totalTokenCount != -1L

  override fun equals(other: Any?): Boolean {
    if (other !is TokenUsageMetadata) return false

    return inputTokenCount == other.inputTokenCount &&
        outputTokenCount == other.outputTokenCount &&
        totalTokenCount == other.totalTokenCount
  }

  override fun hashCode(): Int {
    return Objects.hash(inputTokenCount, outputTokenCount, totalTokenCount)
  }
}
