package com.android.studiobot.agentsdk.tools

import com.android.studiobot.datamodel.conversations.Payload
import org.jetbrains.annotations.Nls

/**
 * The payload that will appear in the conversation when it calls a tool. It'll provide feedback to
 * the user about it's current status
 */
interface ToolCallPayload<Args : Any> : Payload {
  val name: String

  /**
   * Null means no icon is shown.
   */
  val icon: String?
    get() = null

  @Nls
  fun getRunningDisplayText(args: Args): String

  @Nls
  fun getCompletedDisplayText(args: Args): String

  @get:Nls
  val statusMessage: String?
    get() = null
}
