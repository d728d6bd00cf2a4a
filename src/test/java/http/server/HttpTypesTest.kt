/*
 * Checks how ContentType maps header values and file extensions, and how HttpRequest.uri() is
 * built.
 */
package http.server

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class HttpTypesTest {
    @Test
    fun `content type from header and extension`() {
        // For a list of types, the first one is expected.
        assertEquals(ContentType.HTML, ContentType.fromHeader("text/html, text/plain"))
        assertEquals(ContentType.FORM, ContentType.fromHeader("application/x-www-form-urlencoded"))
        assertEquals(ContentType.HTML, ContentType.fromExtension("htm"))
        // Unknown types throw, and extension lookup is expected to be case-sensitive: "HTML"
        // throws where "htm" succeeds.
        listOf<() -> ContentType>({ ContentType.fromHeader("image/png") }, { ContentType.fromExtension("HTML") }, { ContentType.fromExtension("json") })
            .forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }

    @Test
    fun `uri joins the query to the path`() {
        assertEquals("/a", HttpRequest("GET", "/a", "HTTP/1.1", emptyMap()).uri())
        // Query entries are expected after '?', joined by '&' in map order.
        assertEquals("/a?x=1&y=2", HttpRequest("GET", "/a", "HTTP/1.1", emptyMap(), mapOf("x" to "1", "y" to "2")).uri())
    }
}
