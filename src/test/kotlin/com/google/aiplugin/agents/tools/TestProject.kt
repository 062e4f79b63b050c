/*
 * Builds a throwaway project for tool tests. It consists of a canonical temporary folder holding
 * the given files, a separate session storage folder, and one ToolContext. That context holds a
 * PermissionChecker, an optional approval provider and an InvocationContext with no model. Tests
 * run tools through call, which blocks until the handler finishes. close deletes both folders, so
 * the tests use the project with use.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.permissions.PermissionChecker
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking

/** A temporary project directory holding [files] (relative path to text), and a tool context for calls in it. */
class TestProject(files: Map<String, String> = emptyMap(), approvalProvider: UserApprovalProvider? = null) : AutoCloseable {
  /**
   * canonicalFile resolves links and relative segments, so paths built from dir are already
   * canonical.
   */
  val dir: File = Files.createTempDirectory("tools-project").toFile().canonicalFile
  private val storage: File = Files.createTempDirectory("tools-session").toFile()
  val project = Project(dir.path)
  /**
   * The invocation context uses the fixed session id "session" and has no model.
   */
  val context = ToolContext(
    project, PermissionChecker(project), approvalProvider, InvocationContext.create(project, "session", null), SessionStorage(storage),
  )

  init {
    files.forEach { (path, text) -> write(path, text) }
  }

  fun path(relativePath: String): String = File(dir, relativePath).path

  /**
   * Missing parent folders are created first, so nested paths such as src/Shapes.kt can be
   * written.
   */
  fun write(relativePath: String, text: String) = File(dir, relativePath).apply { parentFile.mkdirs() }.writeText(text)

  fun read(relativePath: String): String = File(dir, relativePath).readText()

  /** Runs [tool] with [args] as the agent would. */
  fun <A : Any> call(tool: Tool<A>, args: A): Response = runBlocking { tool.createHandler(context, args).handle() }

  /**
   * Deletes both temporary folders; the project is unusable afterwards.
   */
  override fun close() {
    dir.deleteRecursively()
    storage.deleteRecursively()
  }
}
