package com.android.studiobot.agentsdk.tools

import com.intellij.openapi.project.Project

/** Decides whether a conditional tool set applies to a project, which may be unknown (null). */
typealias ToolSetPredicate = (Project?) -> Boolean
