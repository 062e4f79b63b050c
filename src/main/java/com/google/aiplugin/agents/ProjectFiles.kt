package com.google.aiplugin.agents

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** This file's path relative to [project]'s directory, with '/' separators; null when it lies outside. */
fun VirtualFile.projectRelativePath(project: Project): String? {
  val base = project.basePath?.trimEnd('/') ?: return null
  return if (path.startsWith("$base/")) path.removePrefix("$base/") else null
}

/** A new empty file in this directory named "<prefix>…<unique>.<extension>", for a tool to write. */
fun File.getUniqueFile(prefix: String, extension: String): File = File.createTempFile("${prefix}_", ".$extension", apply { mkdirs() })
