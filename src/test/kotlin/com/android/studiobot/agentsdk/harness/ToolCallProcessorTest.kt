/*
 * Checks how ToolCallProcessor.handleToolCall sets a MutableToolCallStep's status and response.
 * The processor knows SumTool and ShapeTool, and every call shares one InvocationContext. An
 * unknown tool name, a tool that throws, and a call that is cancelled while it runs each leave the
 * step INVALID, with a response whose ToolExecutionStatus tells the cases apart. Arguments the
 * tool cannot take make handleToolCall throw IllegalArgumentException and leave the step PENDING.
 */
package com.android.studiobot.agentsdk.harness

import com.android.studiobot.agentsdk.conversations.MutableToolCallStep
import com.android.studiobot.agentsdk.tools.InvocationContext
import com.android.studiobot.agentsdk.tools.ShapeTool
import com.android.studiobot.agentsdk.tools.SumTool
import com.android.studiobot.datamodel.conversations.StepStatus
import com.android.studiobot.datamodel.tools.Response
import com.android.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.project.Project
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.yield
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ToolCallProcessorTest {
  private val processor = ToolCallProcessor(listOf(SumTool(), ShapeTool()))
  private val context = InvocationContext.create(Project(null))

  @Test
  fun `an unknown tool, a failing tool and a cancelled tool each leave the step invalid`() = runTest {
    val unknown = MutableToolCallStep("nope", mapOf())
    // "nope" matches no registered tool, so the response reports a malformed call.
    processor.handleToolCall(unknown, context)
    assertEquals(StepStatus.INVALID, unknown.status)
    assertEquals(Response.error("Tool nope not found", ToolExecutionStatus.MALFORMATTED_TOOL_CALL), unknown.response)

    // With these arguments SumTool fails with "boom", and the processor turns that into an
    // ERROR_OCCURRED response instead of throwing.
    val failing = MutableToolCallStep("sum", mapOf("a" to -1))
    processor.handleToolCall(failing, context)
    assertEquals(StepStatus.INVALID, failing.status)
    assertEquals(Response.error("boom", ToolExecutionStatus.ERROR_OCCURRED), failing.response)

    // A shape call with these arguments is still running after one yield, which leaves time to
    // cancel it.
    val waiting = MutableToolCallStep("shape", mapOf("l" to listOf<Int>(), "i" to mapOf("a" to 1)))
    val job = launch { processor.handleToolCall(waiting, context) }
    // Under runTest the launched job only runs when the test coroutine yields; it gets as far as
    // marking the step RUNNING.
    yield()
    assertEquals(StepStatus.RUNNING, waiting.status)
    job.cancel()
    job.join()
    // Cancellation is recorded on the step as INVALID, with an interrupted execution status.
    assertEquals(StepStatus.INVALID, waiting.status)
    assertEquals(ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED, waiting.response?.executionStatus)
  }

  @Test
  fun `arguments that don't fit the tool fail before it runs`() = runTest {
    // "y" is not one of SumTool's arguments.
    val step = MutableToolCallStep("sum", mapOf("y" to 2))

    assertFailsWith<IllegalArgumentException> { processor.handleToolCall(step, context) }
    // The step never started, so it stays PENDING.
    assertEquals(StepStatus.PENDING, step.status)
  }
}
