/*
 * Maps each supported media type to its header value and optional file extensions. A type is
 * resolved either from an incoming header by substring match or from a file extension by set
 * lookup. Both lookups throw IllegalArgumentException when nothing matches.
 */
package http.server

enum class ContentType(val value: String, val extensions: Set<String>? = null) {
    CSS(value = "text/css; charset=UTF-8", extensions = setOf("css")),
    HTML(value = "text/html; charset=UTF-8", extensions = setOf("html", "htm")),
    /**
     * JSON and FORM have no extensions, so fromExtension never returns them.
     */
    JSON(value = "application/json; charset=UTF-8"),
    FORM("application/x-www-form-urlencoded"),
    TEXT(value = "text/plain; charset=UTF-8", extensions = setOf("txt"));

    companion object {
        fun fromHeader(headerValue: String): ContentType {
            return when {
                // The checks run in order and use substring matching, so "text/html;
                // charset=UTF-8" still resolves to HTML.
                headerValue.contains("text/html") -> HTML
                headerValue.contains("text/plain") -> TEXT
                headerValue.contains("application/json") -> JSON
                headerValue.contains("text/css") -> CSS
                headerValue.contains("application/x-www-form-urlencoded") -> FORM
                else -> throw IllegalArgumentException("Unsupported content type: $headerValue")
            }
        }

        fun fromExtension(extension: String): ContentType {
            return ContentType.entries.firstOrNull {
                // A null extension set compares unequal to true and is skipped; the lookup is
                // case-sensitive, so "HTML" fails.
                it.extensions?.contains(extension) == true
            }
                ?: throw IllegalArgumentException("Unsupported file extension: $extension")
        }
    }
}
