/*
 * Runs AgentExecutor.submitUserQuery against one MutableTrajectory, a ToolCallProcessor holding
 * only SumTool, and a ScriptedModel. Each inner list of the script is what the model returns on
 * one turn. The first test follows a query through a tool call to a text answer and checks each
 * step in the trajectory, including that an ephemeral context step is not kept. The second test
 * gives a model that only ever calls the tool and checks that the maxTurns setting stops it with
 * MaxRetriesExceededException.
 */
package com.android.studiobot.agentsdk.harness

import com.android.studiobot.agentsdk.agents.RunConfig
import com.android.studiobot.agentsdk.conversations.ContextStep
import com.android.studiobot.agentsdk.conversations.MutableToolCallStep
import com.android.studiobot.agentsdk.conversations.MutableTrajectory
import com.android.studiobot.agentsdk.conversations.UserQueryStep
import com.android.studiobot.agentsdk.tools.SumTool
import com.android.studiobot.datamodel.conversations.ModelResponseStep
import com.android.studiobot.datamodel.conversations.StepStatus
import com.android.studiobot.datamodel.models.GenerationConfig
import com.android.studiobot.datamodel.tools.Response
import com.intellij.openapi.project.Project
import kotlinx.coroutines.test.runTest
import llm.ScriptedModel
import llm.ScriptedModel.Call
import llm.ScriptedModel.Text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class AgentExecutorTest {
  private val trajectory = MutableTrajectory()
  private val executor = AgentExecutor(trajectory, ToolCallProcessor(listOf(SumTool())), Project(null))

  @Test
  fun `a user query runs the tool the model asks for, then ends on the answer`() = runTest {
    // Turn one is some text plus a sum call with a Long and a Double; turn two is the text "5",
    // which ends the run.
    val model = ScriptedModel(listOf(listOf(Text("thinking"), Call("sum", mapOf("a" to 2L, "b" to 3.0))), listOf(Text("5"))))
    // Marked ephemeral, so it should appear in this run's input but not be kept in the trajectory.
    val oneRunOnly = ContextStep("open file", ephemeral = true)
    val kept = ContextStep("project")

    executor.submitUserQuery("add", model, RunConfig(), GenerationConfig(), listOf(oneRunOnly, kept))

    val steps = trajectory.steps
    // Five steps: the kept context, the query, "thinking", the sum call and the final answer; the
    // ephemeral context is not among them.
    assertEquals(5, steps.size)
    assertEquals(kept, steps[0])
    assertEquals("add", (steps[1] as UserQueryStep).query)
    assertEquals("thinking", (steps[2] as ModelResponseStep).text)
    val call = steps[3] as MutableToolCallStep
    assertEquals(StepStatus.DONE, call.status)
    // The tool's response is a successful "5".
    assertEquals(Response.success("5"), call.response)
    assertEquals("5", (steps[4] as ModelResponseStep).text)
  }

  @Test
  fun `a model that never stops calling tools hits the turn limit`() = runTest {
    // Three turns, each only a sum call, so the model never ends with text.
    val model = ScriptedModel(List(3) { listOf(Call("sum", mapOf("a" to 1L))) })

    assertFailsWith<MaxRetriesExceededException> {
      executor.submitUserQuery("loop", model, RunConfig(maxTurns = 2), GenerationConfig())
    }
    // With maxTurns = 2 exactly two tool calls are recorded before the exception.
    assertEquals(2, trajectory.steps.count { it is MutableToolCallStep })
  }
}
