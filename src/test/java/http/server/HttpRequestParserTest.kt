/*
 * Feeds strings to HttpRequestParser through in-memory streams. The first test uses one
 * well-formed request mixing LF and CRLF line endings. The second covers an empty stream and each
 * way the request line, a header or the body can be malformed.
 */
package http.server

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class HttpRequestParserTest {
    private fun parse(text: String) = HttpRequestParser.parse(text.byteInputStream())

    @Test
    fun `parses request line, query, headers and body, reading nothing past it`() {
        // Content-Length 6 covers "héllo", because é is two UTF-8 bytes; "!NEXT" must remain
        // unread, as the last assertion checks.
        val input = "POST /echo?a=1&b=2 HTTP/1.1\r\nHost : x\ncontent-length: 6\r\n\r\nhéllo!NEXT".byteInputStream()
        val request = HttpRequestParser.parse(input)!!
        assertEquals("POST", request.method)
        assertEquals("/echo", request.path)
        assertEquals("HTTP/1.1", request.httpVersion)
        assertEquals(mapOf("a" to "1", "b" to "2"), request.query)
        assertEquals("x", request.headers["Host"])
        assertEquals("héllo", request.body)
        assertEquals("!NEXT", input.readBytes().toString(Charsets.UTF_8))
    }

    @Test
    fun `gives null on an empty stream and throws on malformed requests`() {
        assertNull(parse(""))
        // The inputs, in order: two request-line parts, an unknown method, a header without a
        // colon, a negative length, and a body 2 bytes short.
        listOf(
            "GET /\r\n\r\n",
            "FOO / HTTP/1.1\r\n\r\n",
            "GET / HTTP/1.1\r\nHost\r\n\r\n",
            "GET / HTTP/1.1\r\nContent-Length: -1\r\n\r\n",
            "GET / HTTP/1.1\r\nContent-Length: 5\r\n\r\nabc",
        ).forEach { assertThrows(HttpRequestParsingException::class.java, { parse(it) }, it) }
    }
}
