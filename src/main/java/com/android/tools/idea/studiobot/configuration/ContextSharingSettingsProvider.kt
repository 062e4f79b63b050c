package com.android.tools.idea.studiobot.configuration

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * The user's choice, per project, whether project files may be sent to the model as context. It
 * is off until the user turns it on.
 */
@Service(Service.Level.PROJECT)
class ContextSharingSettingsProvider {
  var isContextSharingAllowed: Boolean = false

  companion object {
    /** Whether the user lets the files of [project] be sent to the model. */
    fun isContextSharingAllowed(project: Project): Boolean =
      project.service<ContextSharingSettingsProvider>().isContextSharingAllowed
  }
}
