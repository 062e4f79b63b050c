/*
 * Holds token counts that can be changed, and compares equal to any TokenUsageMetadata with the
 * same three counts. Mutable and read-only instances can therefore be mixed in equality checks and
 * hash alike.
 */
package com.android.studiobot.agentsdk.harness

import java.util.Objects

/**
 * A mutable version of [TokenUsageMetadata].
 */
class MutableTokenUsageMetadata(
    override var inputTokenCount: Long,
    override var outputTokenCount: Long,
    override var totalTokenCount: Long = inputTokenCount + outputTokenCount,
) : TokenUsageMetadata(inputTokenCount, outputTokenCount, totalTokenCount) {
  // A total of -1 marks the metadata as not provided.
  constructor() : this(0, 0, -1L)

  /**
   * The total's default is computed from the new arguments. With input 10, update(outputTokenCount
   * = 5) sets the total to 15, which also turns a not-provided total of -1 back into a valid one.
   */
  fun update(
      inputTokenCount: Long = this.inputTokenCount,
      outputTokenCount: Long = this.outputTokenCount,
      totalTokenCount: Long = inputTokenCount + outputTokenCount,
  ) {
    this.inputTokenCount = inputTokenCount
    this.outputTokenCount = outputTokenCount
    this.totalTokenCount = totalTokenCount
  }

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
