package com.android.tools.idea.studiobot.mimetype

// The companion is named through the class itself: a type alias does not reach it.
import com.android.studiobot.datamodel.data.MimeType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.net.URLConnection

/** The media type of [file] as told by its name, or null when the name tells none. */
fun MimeType.Companion.forVirtualFile(project: Project, file: VirtualFile): MimeType? =
  URLConnection.guessContentTypeFromName(file.name)?.let(::MimeType)

/** Whether this is an image type, such as `image/png`. */
val MimeType.isImage: Boolean
  get() = value.startsWith("image/")
