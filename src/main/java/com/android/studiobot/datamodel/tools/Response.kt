package com.android.studiobot.datamodel.tools

import com.android.studiobot.datamodel.data.Blob

/**
 * A standardized response object for LLM tool execution.
 *
 * This class carries the outcome of a tool call, whether it was successful or encountered
 * an error. It supports returning textual data, binary content (blobs), and a consistent
 * execution status.
 *
 * @property status A human-readable message describing the result of the tool execution.
 * @property error A detailed technical error message.
 *   Example: "com.google.gson.JsonSyntaxException: ..."
 * @property blob Optional binary data produced by the tool, such as images or other files.
 * @property executionStatus The status of the tool execution.
 */
data class Response(
  val status: String? = null,
  val error: String? = null,
  val blob: Blob? = null,
  val executionStatus: ToolExecutionStatus,
) {
  /**
   * Returns the tool status, error, or "no response" as a human-readable text.
   */
  fun text() = status ?: error ?: "no response"

  /**
   * The factories never set status and error together, so text() returns the success message, the
   * error text, or "no response" when a success has no message. The executionStatus argument is
   * independent of the field that gets filled: success() accepts an error status and error()
   * accepts OK. Callers should read executionStatus.isError, not which field is non-null.
   */
  companion object {
    /**
     * Creates a successful [Response] with textual result.
     *
     * @param message The string result of the tool execution, stored as the status.
     * @return A [Response] object with the "status" field populated.
     */
    fun success(message: String? = null, executionStatus: ToolExecutionStatus = ToolExecutionStatus.OK) =
      Response(status = message, executionStatus = executionStatus)

    /**
     * Creates a successful [Response] with a binary blob as the primary result.
     *
     * @param message An optional text status to accompany the blob.
     * @param blob The [Blob] containing the result data.
     * @return A [Response] object with the "blob" field populated.
     */
    fun success(message: String? = null, blob: Blob? = null, executionStatus: ToolExecutionStatus = ToolExecutionStatus.OK) =
      Response(status = message, blob = blob, executionStatus = executionStatus)

    /**
     * Creates a failed [Response] with an error message.
     *
     * @param error The error message detailing the failure.
     * @return A [Response] object with the "error" field populated.
     */
    fun error(error: String?, executionStatus: ToolExecutionStatus) = Response(error = error, executionStatus = executionStatus)
  }
}
