package com.android.studiobot.agentsdk.tools

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Runtime retention lets Tool.toolDescription find it.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolDescription(
  val summary: String,
  val description: String = "",
  val instructions: String = "",
  val examples: Array<String> = [],
)
