/*
 * Exception type that carries only a message, with no cause or extra fields.
 */
package http.server

class HttpRequestParsingException(message: String) : Exception(message)
