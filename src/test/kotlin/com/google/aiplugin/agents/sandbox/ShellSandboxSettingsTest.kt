/*
 * Checks that ShellSandboxSettings starts from its defaults and persists changes under the
 * configured folder, by loading the service through two separate ServiceContainers.
 */
package com.google.aiplugin.agents.sandbox

import com.intellij.openapi.components.ServiceContainer
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ShellSandboxSettingsTest {
  /** The settings as a freshly started IDE creates them. */
  private fun load() = ServiceContainer({ emptyList() }, null).get(ShellSandboxSettings::class.java)

  @Test
  fun `settings are saved and read back`() {
    val config = Files.createTempDirectory("config").toFile()
    // setProperty returns the old value, which the finally block restores when there was one.
    val previous = System.setProperty("idea.config.path", config.path)
    try {
      val settings = load()
      assertFalse(settings.useSandbox)
      assertEquals("alpine", settings.dockerImage)
      assertTrue(settings.allowReadOutsideSandbox)
      // No explicit save is called, so the file check below relies on the setters writing the
      // file.
      settings.useSandbox = true
      settings.sandboxType = ShellSandboxType.DOCKER
      settings.rootDirectory = "/work"
      settings.allowReadOutsideSandbox = false
      assertTrue(File(config, "options/shell-sandbox.xml").isFile)
      // A second container has to read the values from disk, because it shares nothing with the
      // first instance.
      val reloaded = load()
      assertTrue(reloaded.useSandbox)
      assertEquals(ShellSandboxType.DOCKER, reloaded.sandboxType)
      assertEquals("/work", reloaded.rootDirectory)
      assertFalse(reloaded.allowReadOutsideSandbox)
    } finally {
      if (previous != null) System.setProperty("idea.config.path", previous)
    }
  }
}
