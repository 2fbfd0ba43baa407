package com.landatec.donttouchmyphone.util

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

object StringUtils {

    /**
     * Returns the file path of a file uri, or null for any other scheme (content, resource).
     */
    fun getFilePathFromUriString(uriString: String): String? {
        val uri = Uri.parse(uriString)
        return if (uri.scheme == ContentResolver.SCHEME_FILE) uri.path else null
    }

    /**
     * Returns the display name the provider gives for the uri, or the fallback when it has none.
     */
    fun getFileNameFromUri(uri: Uri, contentResolver: ContentResolver, fallback: String): String {
        // query may return null, which falls through to the fallback. use closes the cursor. Only
        // the first row is read.
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val name = cursor.getString(0)
                // A blank name counts as missing.
                if (!name.isNullOrBlank()) return name
            }
        }
        return fallback
    }
}
