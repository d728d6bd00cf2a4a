/*
 * Holds the status, headers and body that the middleware chain fills in. writeToOutput then sends
 * them as a status line, header lines, a blank line and the body, and flushes.
 */
package http.server

import COLON
import CONTENT_LENGTH_HEADER_KEY
import NEW_LINE
import SPACE
import java.io.OutputStream
import java.util.TreeMap

class HttpResponse {
    var statusCode = 200
    var statusMessage = "OK"
    /**
     * Case-insensitive keys stop a middleware's "content-length" from being doubled by the
     * default, and headers are written sorted by name.
     */
    val headers: MutableMap<String, String> = TreeMap(String.CASE_INSENSITIVE_ORDER)
    var body: String? = null

    /**
     * The server closes the socket after one answer, so it says so; headers a middleware set are kept.
     */
    fun addMinimalHeaders() {
        // Counts UTF-8 bytes, not characters.
        headers.putIfAbsent(CONTENT_LENGTH_HEADER_KEY, (body?.toByteArray()?.size ?: 0).toString())
        headers.putIfAbsent("Connection", "close")
    }

    fun writeToOutput(outputStream: OutputStream) {
        val head = buildString {
            append("HTTP/1.1 $statusCode $statusMessage$NEW_LINE")
            headers.forEach { (key, value) -> append("$key$COLON$SPACE$value$NEW_LINE") }
            append(NEW_LINE)
        }
        outputStream.write(head.toByteArray())
        body?.let { outputStream.write(it.toByteArray()) }
        outputStream.flush()
    }
}
