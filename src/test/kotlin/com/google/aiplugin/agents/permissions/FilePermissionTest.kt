/*
 * Tests file permissions in a TestProject that holds a source file, a folder listed in .aiexclude,
 * a git-ignored build folder and a sensitive .env file, plus a temporary folder outside the
 * project. decide() requests one file operation and returns the checker's decision. choose()
 * applies a labelled dialog option, which changes the stored state that later decisions read. The
 * last two tests use FilePermissionState alone. In those, the deepest included or excluded folder
 * decides, and adding folder rules removes the narrower rules they make redundant.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.permissions.FilePermission.FileOperation
import com.google.aiplugin.agents.permissions.FilePermissionState.Companion.updateExcludedFiles
import com.google.aiplugin.agents.permissions.FilePermissionState.Companion.updateIncludedFiles
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class FilePermissionTest {
  private val p = TestProject(
    "src/A.kt" to "class A", "secret/k.txt" to "k", ".aiexclude" to "secret/\n", ".gitignore" to "build/\n",
    "build/out.txt" to "o", ".env" to "TOKEN=1",
  )
  private val outside = Files.createTempDirectory("outside").toFile().canonicalFile
  private val outsideFile = File(outside, "notes.txt").apply { writeText("n") }

  /**
   * Builds the request through FilePermissionRequest.request for the test project's context, and
   * decide and choose both start from it.
   */
  private fun request(file: File, operation: FileOperation) = FilePermissionRequest.request(p.context, file, operation)

  private fun decide(file: File, operation: FileOperation) = p.decide(request(file, operation))

  /**
   * Finds the option by its exact label, and single throws if none or several match.
   */
  private fun choose(file: File, operation: FileOperation, label: String) =
    request(file, operation).getApprovalOptions(p.context).options.single { it.label == label }.handle()

  @Test
  fun `project files are read freely and written after approval`() {
    // Reading in the project needs no approval, and the project is among the approval's hints.
    // Writing asks until "Always allow", after which another project file, B.kt, is approved too.
    val read = decide(p.file("src/A.kt"), FileOperation.READ)
    assertIs<PermissionDecision.Approved>(read)
    assertTrue(p.project in read.hints!!)
    assertEquals(PermissionDecision.ASK, decide(p.file("src/A.kt"), FileOperation.WRITE))
    val options = request(p.file("src/A.kt"), FileOperation.WRITE).getApprovalOptions(p.context)
    assertEquals(listOf("Allow", "Cancel and do not allow", "Always allow", "Never allow"), options.options.map { it.label })
    assertEquals(PermissionDecision.APPROVED, choose(p.file("src/A.kt"), FileOperation.WRITE, "Always allow"))
    assertIs<PermissionDecision.Approved>(decide(p.file("src/B.kt"), FileOperation.WRITE))
    // A build script is executable, which plain writes do not cover.
    assertEquals(PermissionDecision.ASK, decide(p.file("build.gradle.kts"), FileOperation.WRITE))
  }

  @Test
  fun `excluded, git-ignored and sensitive project files`() {
    // A folder listed in .aiexclude is denied outright, with that as the rationale.
    assertEquals("Blocked by .aiexclude", (decide(p.file("secret/k.txt"), FileOperation.READ) as PermissionDecision.Denied).rationale)
    val ignored = p.file("build/out.txt")
    // A git-ignored file asks, and its dialog offers to allow all git-ignored files. Choosing that
    // option approves the file afterwards.
    assertEquals(PermissionDecision.ASK, decide(ignored, FileOperation.READ))
    assertEquals(
      listOf("Allow", "Cancel and do not allow", "Allow, and allow accessing all git-ignored files"),
      request(ignored, FileOperation.READ).getApprovalOptions(p.context).options.map { it.label },
    )
    choose(ignored, FileOperation.READ, "Allow, and allow accessing all git-ignored files")
    assertIs<PermissionDecision.Approved>(decide(ignored, FileOperation.READ))
    // Only the sensitive-files permission covers sensitive files, in the project too.
    assertEquals(PermissionDecision.ASK, decide(p.file(".env"), FileOperation.READ))
    choose(p.file(".env"), FileOperation.READ, "Always allow")
    assertIs<PermissionDecision.Approved>(decide(p.file(".env"), FileOperation.READ))
  }

  @Test
  fun `files outside the project are allowed by folder`() {
    // Outside the project, reading asks, and the dialog offers the parent folder, a folder picker,
    // all files, or never.
    assertEquals(PermissionDecision.ASK, decide(outsideFile, FileOperation.READ))
    val labels = request(outsideFile, FileOperation.READ).getApprovalOptions(p.context).options.map { it.label }
    assertEquals(
      listOf("Allow", "Cancel and do not allow", "Allow reading files in the parent folder", "Pick folders", "Allow reading all files", "Never allow"),
      labels,
    )
    // Allowing the parent folder covers the sibling other.txt, but for reading only, so writing
    // still asks. "Never allow" then denies the file itself even though its folder is allowed.
    choose(outsideFile, FileOperation.READ, "Allow reading files in the parent folder")
    val approval = decide(File(outside, "other.txt"), FileOperation.READ)
    assertIs<PermissionDecision.Approved>(approval)
    assertTrue(outside in approval.hints!!)
    assertEquals(PermissionDecision.ASK, decide(outsideFile, FileOperation.WRITE))
    choose(outsideFile, FileOperation.READ, "Never allow")
    assertIs<PermissionDecision.Denied>(decide(outsideFile, FileOperation.READ))
  }

  @Test
  fun `rationales tell what was granted before`() {
    // With writing in the project approved, the rationale names that grant and stresses that the
    // file lies outside.
    p.checker.updateState(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION) { PermissionState.STATE_APPROVED }
    assertEquals(
      "You have already allowed writing in the project, but not **outside** the project",
      request(outsideFile, FileOperation.WRITE).createRequestRationale(p.context),
    )
    p.checker.updateState(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION) { PermissionState.STATE_ASK }
    // The included folder sits beside the project and does not contain outsideFile, so the
    // rationale says this folder is not covered.
    p.checker.updateState(SharedPermissions.WRITE_FILE_PERMISSION) { it.updateIncludedFiles(listOf(File(p.dir.parentFile, "elsewhere"))) }
    assertEquals(
      "You have already allowed writing for normal files, but not in this folder",
      request(outsideFile, FileOperation.WRITE).createRequestRationale(p.context),
    )
  }

  @Test
  fun `display paths are relative to the project only inside it`() {
    assertEquals("src/A.kt", FilePermissionRequest.getDisplayPath(p.project, p.file("src/A.kt")))
    // This path starts with the project path as a string but lies outside it, so it stays
    // absolute.
    val sibling = File(p.dir.path + "2", "a.txt")
    assertEquals(sibling.path, FilePermissionRequest.getDisplayPath(p.project, sibling))
    // With no project, a path under the home directory is shown with a leading ~.
    assertEquals("~/x", FilePermissionRequest.getDisplayPath(null, File(System.getProperty("user.home"), "x")))
    // For a jar URL the matched file is the jar itself, not the entry inside it.
    assertEquals(File("/home/u/lib.jar"), FilePermissionRequest(p.context, "jar:file:///home/u/lib.jar!/a/B.class", operation = FileOperation.READ).matchFile)
  }

  @Test
  fun `the deepest folder rule decides`() {
    // With /a included and /a/b excluded, /a/b/c is denied because /a/b is deeper, and /a/c is
    // approved. /ab asks, since /a is only a string prefix of it.
    val state = FilePermissionState(listOf(File("/a")), listOf(File("/a/b")))
    assertEquals(PermissionDecision.DENIED, state.getDecision(File("/a/b/c")))
    assertIs<PermissionDecision.Approved>(state.getDecision(File("/a/c")))
    assertEquals(PermissionDecision.ASK, state.getDecision(File("/ab")))
    assertEquals(PermissionDecision.APPROVED, FilePermissionState(listOf(File("/a/b")), listOf(File("/a"))).getDecision(File("/a/b/c")))
    // When one folder is both included and excluded, exclusion wins.
    assertEquals(PermissionDecision.DENIED, FilePermissionState(listOf(File("/a")), listOf(File("/a"))).getDecision(File("/a/x")))
    // With true, the nearest included ancestor, /a/b/c, is returned rather than /a.
    assertEquals(File("/a/b/c"), FilePermissionState(listOf(File("/a"), File("/a/b/c")), listOf(File("/a/b"))).findCoveringAncestor(File("/a/b/c/d"), true))
  }

  @Test
  fun `adding folder rules replaces the narrower ones`() {
    val state = FilePermissionState(listOf(File("/a/b")), listOf(File("/a/c")))
    // Including /a drops the included /a/b under it and also the excluded /a/c beneath it.
    assertEquals(FilePermissionState(listOf(File("/a"))), state.updateIncludedFiles(listOf(File("/a"))))
    assertEquals(FilePermissionState(listOf(File("*"))), state.updateIncludedFiles(listOf(File("*"))))
    // On a null state, /x/y is dropped because /x already covers it, and an approved state becomes
    // an include of "*".
    assertEquals(FilePermissionState(listOf(File("/x"))), null.updateIncludedFiles(listOf(File("/x"), File("/x/y"))))
    assertEquals(FilePermissionState(listOf(File("*"))), PermissionState.STATE_APPROVED.updateIncludedFiles(listOf(File("/x"))))
    assertEquals(FilePermissionState(listOf(File("/y"))), FilePermissionState(listOf(File("*"), File("/y"))).updateIncludedFiles(remove = listOf(File("*"))))
    // Excluding "*" removes every include.
    assertEquals(FilePermissionState(excluded = listOf(File("*"))), state.updateExcludedFiles(listOf(File("*"))))
    // A deeper opposite rule between the covering rule and the file does not make the new rule redundant.
    val src = p.file("src")
    val file = p.file("src/gen/A.kt")
    // The exclusion of src/gen lies between src and the file, so the new file rule is kept and the
    // file ends up included. The same holds the other way round for exclusions.
    assertTrue(FilePermissionState(listOf(src), listOf(file.parentFile)).updateIncludedFiles(listOf(file)).isIncluded(file))
    assertTrue(FilePermissionState(listOf(file.parentFile), listOf(src)).updateExcludedFiles(listOf(file)).isExcluded(file))
  }
}
