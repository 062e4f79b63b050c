package com.android.tools.idea.studiobot

/** An IANA media type such as `image/png`; the same type as the agent SDK's. */
typealias MimeType = com.android.studiobot.datamodel.data.MimeType

/** Binary data, such as an image, given to the model with its [mimeType]. */
class Blob(val data: ByteArray, val mimeType: MimeType)
