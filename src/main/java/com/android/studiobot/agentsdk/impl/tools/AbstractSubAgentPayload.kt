package com.android.studiobot.agentsdk.impl.tools

import com.android.studiobot.agentsdk.tools.ToolCallPayload
import com.android.studiobot.datamodel.conversations.Trajectory

/**
 * Base payload for sub-agent tools; trajectory is assigned by runAgent before use.
 */
abstract class AbstractSubAgentPayload<T : Any> : ToolCallPayload<T> {

    /**
     * The tool handler needs to store the sub agent trajectory
     */
    internal lateinit var trajectory: Trajectory
}
