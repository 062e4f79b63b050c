package com.android.studiobot.agentsdk.conversations

import com.android.studiobot.datamodel.conversations.ModelResponseStep
import com.android.studiobot.datamodel.conversations.Payload
import com.android.studiobot.datamodel.conversations.StepStatus
import com.android.studiobot.datamodel.conversations.StepType
import com.android.studiobot.datamodel.conversations.ToolCallStep
import com.android.studiobot.datamodel.data.Blob
import com.android.studiobot.datamodel.tools.Response

/**
 * A tool call the model asks for. The model emits it among its response steps, which is why it is
 * a [ModelResponseStep] with no text of its own; the harness then runs it, and the tool fills in
 * [status], [response] and [payload].
 */
class MutableToolCallStep(
  override val toolName: String,
  override val args: Map<String, Any>,
) : ToolCallStep, ModelResponseStep {
  override val type: StepType
    get() = StepType.TOOL_CALL

  override var status: StepStatus = StepStatus.PENDING

  override var response: Response? = null

  override var payload: Payload? = null

  override val thought: String?
    get() = null

  override val text: String?
    get() = null

  override val image: Blob?
    get() = null

  override val thoughtSignature: String?
    get() = null
}
