package middleware

import http.server.HttpRequest
import http.server.HttpResponse

/**
 * One step of the server's chain; calling [next] passes on to the following middleware, not calling it ends the chain.
 */
fun interface Middleware {
    /**
     * A step may change response both before and after calling next.
     */
    fun handleRequest(request: HttpRequest, response: HttpResponse, next: () -> Unit)
}
