package com.android.tools.idea.studiobot

import com.android.studiobot.datamodel.models.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow

/** A language model that answers prompts. */
interface Model {
  /** What the model is and what it accepts, e.g. its input token limit. */
  fun config(): ModelConfig

  /** Streams the model's answer to [prompt]: text and calls of the prompt's functions. */
  fun generateContent(prompt: Prompt, config: GenerationConfig = GenerationConfig()): Flow<Content>
}
