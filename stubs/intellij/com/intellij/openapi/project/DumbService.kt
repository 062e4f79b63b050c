// Stand-in for the IDE platform's DumbService (com.intellij): this stand-in builds no indexes, so a
// project is never in dumb (indexing) mode.
package com.intellij.openapi.project

/** Tells whether the project's indexes are being built. */
class DumbService(private val project: Project) {
  val isDumb: Boolean get() = false

  companion object {
    @JvmStatic fun getInstance(project: Project): DumbService = project.getService(DumbService::class.java)
  }
}
