/*
 * Registers TaskTool under the TASK tool set when the provider is constructed.
 */
package com.android.studiobot.agentsdk.impl.tools

import com.android.studiobot.agentsdk.tools.AbstractToolsProvider
import com.android.studiobot.agentsdk.tools.ToolSetId

class DefaultToolsProvider : AbstractToolsProvider() {
    init {
        register(ToolSetId.TASK, TaskTool::class)
    }
}
