/*
 * Defines what a model implementation must provide: its configuration, and a stream of response
 * steps generated from a trajectory.
 */
package com.android.studiobot.datamodel.models

import com.android.studiobot.datamodel.conversations.ModelResponseStep
import com.android.studiobot.datamodel.conversations.Trajectory
import kotlinx.coroutines.flow.Flow

interface Model {

    fun config(): ModelConfig

    /**
     * Omitting config uses the GenerationConfig defaults: one candidate and streamed output.
     */
    fun generateContent(
        trajectory: Trajectory,
        config: GenerationConfig = GenerationConfig(),
    ): Flow<ModelResponseStep>
}
