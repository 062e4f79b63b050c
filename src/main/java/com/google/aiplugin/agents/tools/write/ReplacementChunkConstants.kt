package com.google.aiplugin.agents.tools.write

/**
 * Negative, so it never matches a real line number.
 */
internal const val DEFAULT_LINE_NUMBER: Int = -1

/**
 * Failure reasons; private, so only this file uses them.
 */
private const val FILE_NOT_FOUND = "file not found"
private const val FILE_NOT_IN_PROJECT = "file not in project"
private const val FILE_BLOCKED_BY_AIEXCLUDE = "file blocked by aiexclude"
private const val FILE_BLOCKED_BY_GITIGNORE = "file blocked by gitignore"
private const val NO_OCCURRENCES_FOUND = "no occurrences found"
private const val COULD_NOT_GET_DOCUMENT = "could not get document"
