package com.android.studiobot.datamodel.data

/**
 * An IANA media type such as `image/png`, as [Blob.mimeType] holds it.
 */
@JvmInline
value class MimeType(val value: String) {
  companion object {
    /** The type of data whose kind is not known. */
    val UNKNOWN = MimeType("application/octet-stream")
  }
}
