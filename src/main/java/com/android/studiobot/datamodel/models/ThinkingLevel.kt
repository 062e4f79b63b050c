/*
 * Enumerates three thinking levels, each holding its lowercase string form in level.
 */
package com.android.studiobot.datamodel.models

enum class ThinkingLevel(val level: String) {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high")
}
