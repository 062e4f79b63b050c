package com.android.studio.ml.util

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.plus

/** Holds the scope that the IDE hands the plug-in for a project, cancelled when the project closes. */
@Service(Service.Level.PROJECT)
internal class ProjectCoroutineScope(@Suppress("UNUSED_PARAMETER") project: Project, val scope: CoroutineScope)

private val logger = Logger.getInstance(ProjectCoroutineScope::class.java)

/** The scope of work that lasts as long as [project]. */
fun getCoroutineScope(project: Project): CoroutineScope = project.service<ProjectCoroutineScope>().scope

/**
 * Like [getCoroutineScope], for work that may fail or come late: a failure is logged rather than
 * thrown, and for a closed project the scope starts nothing.
 */
fun getSafeCoroutineScope(project: Project): CoroutineScope =
  if (project.isDisposed) {
    CoroutineScope(Job()).apply { cancel() }
  } else {
    getCoroutineScope(project) + CoroutineExceptionHandler { _, e -> logger.warn("Coroutine failed", e) }
  }
