// Stand-in for the IDE platform's PathManager (com.intellij): where the IDE keeps its data. The
// system properties idea.common.data.path, idea.config.path, idea.system.path and idea.log.path
// point them elsewhere (e.g. in tests).
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
  private fun fromProperty(name: String): Path? = System.getProperty(name)?.let { Path.of(it) }

  /** The folder that holds the IDE's config, system and log folders. */
  @JvmStatic fun getCommonDataPath(): Path =
    fromProperty("idea.common.data.path") ?: Path.of(System.getProperty("user.home"), ".aiplugin")

  /** Settings: persistent state components save their files under `options/` here. */
  @JvmStatic fun getConfigDir(): Path = fromProperty("idea.config.path") ?: getCommonDataPath().resolve("config")

  /** Caches and indexes. */
  @JvmStatic fun getSystemDir(): Path = fromProperty("idea.system.path") ?: getCommonDataPath().resolve("system")

  @JvmStatic fun getLogDir(): Path = fromProperty("idea.log.path") ?: getSystemDir().resolve("log")
}
