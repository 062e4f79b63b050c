package com.android.studiobot.datamodel.data

/**
 * A content type capturing binary data.
 *
 * @param data The binary data provided in this part.
 * @param mimeType The IANA standard MIME type of the source data. For example,
 *   - text/plain
 *   - text/html
 *   - image/png
 */
data class Blob(val data: ByteArray, val mimeType: String)
