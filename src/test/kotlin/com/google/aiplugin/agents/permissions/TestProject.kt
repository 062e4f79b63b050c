package com.google.aiplugin.agents.permissions

import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Files

/** A project in a fresh temporary folder, with a checker over its stored permissions. */
class TestProject(vararg files: Pair<String, String>) {
  val dir: File = Files.createTempDirectory("perm").toFile().canonicalFile
  val project = Project(dir.path)
  val checker = PermissionChecker(project)
  val context = PermissionChecker.Context(project, checker)

  init {
    for ((path, text) in files) File(dir, path).apply { parentFile.mkdirs() }.writeText(text)
  }

  fun file(path: String) = File(dir, path)

  /** Decides a whole command line run in the project folder. */
  fun command(line: String, dialect: ShellDialect = ShellDialect.SH, workDir: File = dir) =
    SharedPermissions.EXECUTE_PERMISSION.match(context, executeState(), line, dialect, workDir)

  fun executeState() = checker.getPermissionState(SharedPermissions.EXECUTE_PERMISSION) as ExecutePermissionState

  fun decide(request: PermissionRequest) = checker.getDecision(context, request)

  companion object {
    init {
      // Application settings go to a scratch folder.
      System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    }
  }
}
