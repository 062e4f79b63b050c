package com.android.studiobot.agentsdk.tools

import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Target

/** An annotation specifying what the result from this tool would look like. */
@Target(AnnotationTarget.CLASS)
annotation class ToolResult(val description: String)
