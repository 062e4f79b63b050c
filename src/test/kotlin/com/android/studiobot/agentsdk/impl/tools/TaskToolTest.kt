/*
 * Checks TaskTool, which runs a sub-agent for a task call, through a processor built from a
 * configuration whose only tool set is TASK. runTask gives the sub-agent a ScriptedModel with a
 * single turn made of the given replies, sends one "task" call and returns the step together with
 * its InvocationContext. The tests cover a hand_off result becoming the step's response and
 * payload, a sub-agent that ends with no hand_off, and a second run on a step that already has a
 * payload. The last test swaps the default tools provider for one that marks TASK as deferred, and
 * compares the conversation's opening steps with and without deferred sets; finally puts the
 * default provider back.
 */
package com.android.studiobot.agentsdk.impl.tools

import com.android.studiobot.agentsdk.agents.AgentConfiguration
import com.android.studiobot.agentsdk.conversations.ContextStep
import com.android.studiobot.agentsdk.conversations.ConversationImpl
import com.android.studiobot.agentsdk.conversations.FunctionsStep
import com.android.studiobot.agentsdk.conversations.MutableToolCallStep
import com.android.studiobot.agentsdk.conversations.MutableTrajectory
import com.android.studiobot.agentsdk.conversations.SystemStep
import com.android.studiobot.agentsdk.conversations.UserQueryStep
import com.android.studiobot.agentsdk.harness.ToolCallProcessor
import com.android.studiobot.agentsdk.tools.InvocationContext
import com.android.studiobot.agentsdk.tools.ToolSetId
import com.android.studiobot.agentsdk.tools.ToolSetImpl
import com.android.studiobot.agentsdk.tools.ToolsProvider
import com.android.studiobot.datamodel.conversations.Step
import com.android.studiobot.datamodel.conversations.StepStatus
import com.android.studiobot.datamodel.tools.Response
import com.android.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.test.runTest
import llm.ScriptedModel
import llm.ScriptedModel.Call
import llm.ScriptedModel.Text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class TaskToolTest {
  private val project = Project(null)
  /**
   * The last argument decides whether deferred tool sets are included, as in opening() below.
   */
  private val config = AgentConfiguration.create("main", setOf(ToolSetId.TASK), listOf(), true, true, false)
  private val processor = ToolCallProcessor.createFrom(config, false, project)

  /** Runs a `task` call of the parent agent, whose sub-agent answers with [subAgentTurn]. */
  private suspend fun runTask(vararg subAgentTurn: ScriptedModel.Reply): Pair<MutableToolCallStep, InvocationContext> {
    // The context carries the sub-agent's scripted model, so the sub-agent gets exactly one turn.
    val context = InvocationContext.create(project, ScriptedModel(listOf(subAgentTurn.toList())))
    // The prompt "find x" becomes the sub-agent's user query.
    val step = MutableToolCallStep("task", mapOf("prompt" to "find x"))
    processor.handleToolCall(step, context)
    return step to context
  }

  @Test
  fun `the sub-agent's hand_off result becomes the task step's response`() = runTest {
    // A call after hand_off in the same turn is never taken, so hand_off stays the last step.
    val (step, context) = runTask(Text("looking"), Call("hand_off", mapOf("result" to "R")), Call("task"))

    assertEquals(StepStatus.DONE, step.status)
    assertEquals(Response.success("R", ToolExecutionStatus.SUB_AGENT_RESULT), step.response)
    // hand_off ends only the sub-agent; the parent agent is not stopped.
    assertFalse(context.isAgentStopped)
    val payload = assertIs<TaskTool.TaskPayload>(step.payload)
    val subSteps = payload.trajectory.steps
    // Five steps: system, functions, the user query, "looking" and the hand_off call.
    assertEquals(5, subSteps.size)
    // The sub-agent's system text ends by introducing the task.
    assertTrue((subSteps[0] as SystemStep).text.endsWith("The requested task is:\n"))
    // The sub-agent is offered both task and hand_off.
    assertEquals(listOf("task", "hand_off"), (subSteps[1] as FunctionsStep).functions.map { it.name })
    assertEquals("find x", (subSteps[2] as UserQueryStep).query)
    assertEquals("hand_off", (subSteps.last() as MutableToolCallStep).toolName)
  }

  @Test
  fun `a sub-agent that ends without hand_off gives no result`() = runTest {
    val (step, _) = runTask(Text("no idea"))

    // No hand_off means an empty error message with its own execution status.
    assertEquals(Response.error("", ToolExecutionStatus.SUB_AGENT_ENDED_WITHOUT_RESPONSE), step.response)
  }

  @Test
  fun `a step runs one sub-agent only`() = runTest {
    val (step, context) = runTask(Call("hand_off", mapOf("result" to "R")))

    // A new handler given the same step fails, because the first run already set the step's
    // payload.
    val handler = TaskTool().createHandler(context, TaskTool.Args("again"))
    assertEquals("Step should not have payload yet", assertFailsWith<RuntimeException> { handler.run(step) }.message)
  }

  @Test
  fun `a conversation opens with the instructions of shown tool sets and declares no deferred tool`() {
    // The provider is looked up by extension point name; the default one is swapped out so that
    // only the deferred TASK set is offered.
    val point = ExtensionPointName<ToolsProvider>("com.android.studiobot.toolsProvider").point
    val deferred = object : ToolsProvider {
      override fun getInstance(project: Project?, id: ToolSetId) =
        ToolSetImpl(id, listOf(TaskTool::class), "Use tasks.", isDeferred = true)
    }
    point.unregisterExtension(DefaultToolsProvider::class.java)
    point.registerExtension(deferred)
    try {
      fun opening(includeDeferred: Boolean): List<Step> {
        val config = AgentConfiguration.create("main", setOf(ToolSetId.TASK), listOf(ContextStep("c")), true, true, includeDeferred)
        // Only the opening steps of a new conversation are checked.
        return ConversationImpl(config, project, true).trajectory.steps
      }
      val hidden = opening(false)
      assertEquals("main", (hidden[0] as SystemStep).text)
      // With deferred sets left out, the system text is "main" alone and only hand_off is
      // declared.
      assertEquals(listOf("hand_off"), (hidden[1] as FunctionsStep).functions.map { it.name })
      assertEquals("c", (hidden[2] as ContextStep).text)
      val shown = opening(true)
      // With deferred sets included, the set's instruction and a blank line come before "main",
      // and task is declared.
      assertEquals("Use tasks.\n\nmain", (shown[0] as SystemStep).text)
      assertEquals(listOf("task", "hand_off"), (shown[1] as FunctionsStep).functions.map { it.name })
    } finally {
      // Restores the default provider even when an assertion fails, so that other tests see the
      // normal tool sets.
      point.unregisterExtension(deferred.javaClass)
      point.registerExtension(DefaultToolsProvider())
    }
  }
}
