/*
 * Annotates value parameters with a description, and runtime retention lets Tool.toolArguments
 * find it by reflection.
 */
package com.android.studiobot.agentsdk.tools

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolArgument(val description: String)
