/*
 * Lists GET, HEAD, POST, PUT, DELETE and PATCH as request methods.
 */
package http.server

enum class HttpMethod {
    GET, HEAD, POST, PUT, DELETE, PATCH
}
