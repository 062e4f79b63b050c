/*
 * Models a stored permission setting as a sealed hierarchy whose states must serialize themselves
 * to a string, and supplies the shared text codec they can use. Two string lists are written as
 * comma-separated quoted items joined by a single semicolon, and a small character scanner reads
 * them back, also accepting unquoted items. Shared ask, denied and approved states are kept as
 * companion constants.
 */
package com.google.aiplugin.agents.permissions

import java.io.File

sealed class PermissionState {
    abstract fun toSerializedString(): String

    companion object {
        fun List<String>.isAllMatch(): Boolean {
            return contains("*")
        }

        /**
         * Compares each file's path text to "*", so a File built from the wildcard string makes
         * the list match everything.
         */
        fun List<File>.isAllFiles(): Boolean {
            return this.any { it.path == "*" }
        }

        /**
         * Example: ["a","b"] and ["c"] become "a","b";"c"; an empty first list gives a string that
         * starts with the semicolon.
         */
        fun serializeLists(list1: List<String>, list2: List<String>): String {
            return "${serializeList(list1)};${serializeList(list2)}"
        }
        /**
         * Tracing "a","b";"c": the semicolon is at index 7, so the first scan returns offset 8 and
         * the second scan reads "c". With no semicolon, or nothing after it, the offset equals the
         * length and the second list is empty.
         */
        fun deserializeLists(serialized: String): Pair<List<String>, List<String>> {
            val (list1, offset) = deserializeList(serialized)
            val list2 = if (offset < serialized.length) deserializeList(serialized.substring(offset)).first else emptyList()
            return list1 to list2
        }
        /**
         * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
         * not doubled again.
         */
        fun serializeList(list: List<String>): String =
            list.joinToString(",") { "\"${it.replace("\\", "\\\\").replace("\"", "\\\"")}\"" }

        fun deserializeList(serialized: String): Pair<List<String>, Int> {
            val result = mutableListOf<String>()
            var i = 0
            while (i < serialized.length) {
                // Skip whitespace and commas
                while (i < serialized.length && (serialized[i] == ',' || serialized[i].isWhitespace())) {
                    i++
                }
                if (i >= serialized.length) break
                if (serialized[i] == ';') return result to i + 1

                if (serialized[i] == '"') {
                    // Quoted string
                    i++ // Skip opening quote
                    val sb = StringBuilder()
                    while (i < serialized.length) {
                        when (val char = serialized[i]) {
                            '\\' -> {
                                // A backslash makes the next character literal; a backslash at the
                                // very end of the input is dropped.
                                i++ // Skip backslash
                                if (i < serialized.length) {
                                    sb.append(serialized[i])
                                    i++
                                }
                            }

                            '"' -> {
                                i++ // Skip closing quote
                                break
                            }

                            else -> {
                                sb.append(char)
                                i++
                            }
                        }
                    }
                    // An unterminated quote keeps everything up to the end of the input as one
                    // item.
                    result.add(sb.toString())
                } else {
                    // Unquoted string
                    val sb = StringBuilder()
                    // Unquoted items end at a comma, semicolon or whitespace, so they cannot
                    // contain those characters.
                    while (i < serialized.length && serialized[i] != ',' && serialized[i] != ';' && !serialized[i].isWhitespace()) {
                        sb.append(serialized[i])
                        i++
                    }
                    result.add(sb.toString())
                }
            }
            return result to i
        }

        val STATE_ASK = SimplePermissionState(PermissionDecision.ASK)
        val STATE_DENIED = SimplePermissionState(PermissionDecision.DENIED)
        val STATE_APPROVED = SimplePermissionState(PermissionDecision.APPROVED)
    }
}
