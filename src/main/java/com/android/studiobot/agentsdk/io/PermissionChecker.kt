/*
 * Declares PermissionChecker, constructed around a single IntelliJ Project instance.
 */
package com.android.studiobot.agentsdk.io

import com.intellij.openapi.project.Project

class PermissionChecker(private val project: Project)
