/*
 * Turns the bytes of one HTTP request into an HttpRequest: the request line, then header lines up
 * to the first empty line, then exactly Content-Length body bytes. Each step reads through
 * readLine or readNBytes. Malformed input throws HttpRequestParsingException.
 */
package http.server

import AMP
import COLON
import CONTENT_LENGTH_HEADER_KEY
import EQUALS
import SPACE
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads one request byte by byte and nothing past its end, since the same socket then carries the answer.
 */
object HttpRequestParser {
    /**
     * Returns null only when the stream ends before the request line has any byte.
     */
    fun parse(inputStream: InputStream): HttpRequest? {
        val requestLine = readLine(inputStream) ?: return null
        val parts = requestLine.split(SPACE)
        // "GET /" gives two parts and throws; a doubled SPACE gives an empty extra part.
        if (parts.size != 3) throw HttpRequestParsingException("Malformed request line: $requestLine")
        val (method, target, httpVersion) = parts
        // The match is case-sensitive, so "get" is rejected.
        if (HttpMethod.entries.none { it.name == method }) throw HttpRequestParsingException("Unknown method: $method")

        // Header names keep their case and order; a repeated name keeps its last value.
        val headers = linkedMapOf<String, String>()
        while (true) {
            val line = readLine(inputStream)
            // A blank line or the end of the stream ends the headers.
            if (line.isNullOrEmpty()) break
            val colon = line.indexOf(COLON)
            if (colon < 0) throw HttpRequestParsingException("Malformed header line: $line")
            headers[line.substring(0, colon).trim()] = line.substring(colon + 1).trim()
        }

        // The header is looked up ignoring case, since the map is case-sensitive; without it the
        // body stays null. The length counts bytes, so "héllo" needs 6.
        val body = headers.entries.firstOrNull { it.key.equals(CONTENT_LENGTH_HEADER_KEY, ignoreCase = true) }?.let {
            val length = it.value.toIntOrNull()?.takeIf { length -> length >= 0 }
                ?: throw HttpRequestParsingException("Invalid $CONTENT_LENGTH_HEADER_KEY: ${it.value}")
            val bytes = inputStream.readNBytes(length)
            // readNBytes returns fewer bytes only when the stream ends first.
            if (bytes.size < length) throw HttpRequestParsingException("Body ended after ${bytes.size} of $length bytes")
            bytes.toString(Charsets.UTF_8)
        }

        // "a=1&flag" gives {a=1, flag=""}; with no '?' the single empty piece is filtered out,
        // giving an empty map.
        val query = target.substringAfter('?', "").split(AMP).filter { it.isNotEmpty() }
            .associate { it.substringBefore(EQUALS) to it.substringAfter(EQUALS, "") }
        return HttpRequest(method, target.substringBefore('?'), httpVersion, headers, query, body)
    }

    /** A line without its CRLF or LF ending, or null when the stream has already ended. */
    private fun readLine(inputStream: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val byte = inputStream.read()
            // A last line with no line ending is still returned.
            if (byte == -1) return if (line.size() == 0) null else line.toString(Charsets.UTF_8)
            if (byte == '\n'.code) return line.toString(Charsets.UTF_8).removeSuffix("\r")
            line.write(byte)
        }
    }
}
