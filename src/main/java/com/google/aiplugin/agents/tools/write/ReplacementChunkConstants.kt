/*
 * Shared constants for the file edit handlers: a default line number and the failure reason
 * strings they report.
 */
package com.google.aiplugin.agents.tools.write

/**
 * Negative, so it lies below any valid line number.
 */
internal const val DEFAULT_LINE_NUMBER: Int = -1

/**
 * Failure reasons that the file edit handlers report.
 */
internal const val FILE_NOT_FOUND = "file not found"
internal const val FILE_NOT_IN_PROJECT = "file not in project"
internal const val FILE_BLOCKED_BY_AIEXCLUDE = "file blocked by aiexclude"
internal const val FILE_BLOCKED_BY_GITIGNORE = "file blocked by gitignore"
internal const val NO_OCCURRENCES_FOUND = "no occurrences found"
internal const val COULD_NOT_GET_DOCUMENT = "could not get document"
