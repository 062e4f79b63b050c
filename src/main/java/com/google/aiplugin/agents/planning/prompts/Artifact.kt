package com.google.aiplugin.agents.planning.prompts

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** A document that the agent writes in planning mode, in the session's [ArtifactDirectory]. */
enum class Artifact(val fileName: String) {
  /** The plan the user approves before the agent changes the project. */
  IMPLEMENTATION_PLAN("implementation_plan.md"),
}

/** The directory of each planning session's artifacts, outside the project. */
object ArtifactDirectory {
  /** The directory of [sessionId]'s artifacts, made when missing; null when it cannot be made. */
  @Suppress("UNUSED_PARAMETER")
  fun getOrCreateArtifactDirectory(project: Project, sessionId: String): VirtualFile? {
    val directory = PathManager.getSystemDir().resolve("agent-artifacts").resolve(sessionId).toFile()
    if (!directory.isDirectory && !directory.mkdirs()) return null
    return LocalFileSystem.getInstance().refreshAndFindFileByPath(directory.path)
  }
}
