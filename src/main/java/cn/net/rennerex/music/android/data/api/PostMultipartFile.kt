/*
 * Uploads one file, read from a content Uri, as a single-part multipart/form-data POST. It returns
 * the server's response body as text for both success and error statuses. The file bytes are
 * streamed from the ContentResolver straight into the connection's output stream, between a header
 * block and a closing delimiter.
 */
package cn.net.rennerex.music.android.data.api

import android.content.ContentResolver
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL

internal fun postMultipartFile(
    url: String,
    token: String?,
    fieldName: String,
    fileName: String,
    mimeType: String,
    contentResolver: ContentResolver,
    fileUri: Uri
): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    // Both timeouts are in milliseconds, so each is 30 seconds.
    connection.connectTimeout = 30_000
    connection.readTimeout = 30_000
    connection.doOutput = true
    connection.setRequestProperty("Authorization", "Bearer $token")

    // The Content-Type header and every delimiter line below must use this same string; the
    // closing delimiter adds a trailing "--".
    val boundary = "Boundary-${System.currentTimeMillis()}"
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

    connection.outputStream.use { os ->
        os.write("--$boundary\r\n".toByteArray())
        os.write("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"\r\n".toByteArray())
        os.write("Content-Type: $mimeType\r\n\r\n".toByteArray())
        // If openInputStream returns null, the part is still sent, with an empty body, instead of
        // failing.
        contentResolver.openInputStream(fileUri)?.use { input -> input.copyTo(os) }
        os.write("\r\n--$boundary--\r\n".toByteArray())
        os.flush()
    }

    // HttpURLConnection throws when reading inputStream on an error status, so errorStream is read
    // instead; either way the response text is returned, the reader closed and the connection released.
    return try {
        if (connection.responseCode >= 400) {
            connection.errorStream.bufferedReader().use { it.readText() }
        } else {
            connection.inputStream.bufferedReader().use { it.readText() }
        }
    } finally {
        connection.disconnect()
    }
}
