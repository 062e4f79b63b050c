/*
 * Checks DefaultToolCallWithApproval when the permission model flag is on and the state asks for
 * permission with a null request. Before and after register and remove a flags object that turns
 * the model on, so no other test sees it. The content reads an int state, so each increment forces
 * a recomposition. After three recompositions the approve callback must have run once only, and
 * the modifier passed in, here a test tag, must still reach the composed node.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.read.ReadFileOutlineArgs
import com.google.aiplugin.agents.tools.read.ReadFileOutlineTool
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test

class DefaultToolCallWithApprovalTest {
  @get:Rule val rule = createComposeRule()

  /**
   * Only isPermissionModelEnabled is overridden, to return true.
   */
  private val flags = object : StudioBotFlags {
    override fun isPermissionModelEnabled() = true
  }

  @Before
  fun on() = StudioBotFlags.EP_NAME.point.registerExtension(flags)

  /**
   * Unregistering by the anonymous object's class removes the instance that on() registered.
   */
  @After
  fun off() = StudioBotFlags.EP_NAME.point.unregisterExtension(flags::class.java)

  @Test
  fun askingWithNothingToAskApprovesOnceAndKeepsTheCallersModifier() {
    // AskForPermission(null) means there is a permission request but no details to show the user.
    val state = mutableStateOf(DefaultToolStateWithApproval(ApprovalStatus.AskForPermission(null)))
    val recompose = mutableIntStateOf(0)
    var approvals = 0
    val chunk = ComposeChunk.ToolCall(ReadFileOutlineTool(), ReadFileOutlineArgs("/tmp/a.kt"), null)
    rule.setContent {
      // Reading intValue makes this content depend on the counter, so each increment below
      // recomposes it.
      recompose.intValue
      DefaultToolCallWithApproval(state, { approvals++ }, {}, chunk, Modifier.testTag("call"))
    }
    // Three forced recompositions; waitForIdle lets each one finish before the next increment.
    repeat(3) {
      recompose.intValue++
      rule.waitForIdle()
    }
    // One approval after several compositions shows that auto-approval does not run again on every
    // recomposition.
    assertEquals(1, approvals)
    rule.onNodeWithTag("call").assertExists()
  }
}
