/*
 * Holds one parsed request. The method is kept as a raw string, and pathParams can be reassigned
 * after construction.
 */
package http.server

data class HttpRequest(
    val method: String,
    val path: String,
    val httpVersion: String,
    val headers: Map<String, String>,
    val query: Map<String, String> = emptyMap(),
    val body: String? = null,
    var pathParams: Map<String, String> = emptyMap()
) {
    /**
     * Query {x=1, y=2} on path /a gives /a?x=1&y=2, with values not re-encoded.
     */
    fun uri() = "$path${
        if (query.isNotEmpty()) query.map { "${it.key}=${it.value}" }
            .joinToString("&", prefix = "?") else ""
    }"
}
