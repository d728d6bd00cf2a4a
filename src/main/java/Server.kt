/*
 * Runs a TCP HTTP server that accepts connections in one coroutine and handles each socket in its
 * own child coroutine. Each parsed request passes through the middleware chain in the order added,
 * gets minimal headers and is written back. Parse failures get a 400 reply and other errors a 500.
 * All coroutines share serverJob, so stop cancels them together.
 */
import http.server.HttpRequest
import http.server.HttpRequestParser
import http.server.HttpRequestParsingException
import http.server.HttpResponse
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.IOException
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import middleware.Middleware

private val logger = KotlinLogging.logger { }

class Server(private val port: Int) : CoroutineScope {
    private lateinit var serverSocket: ServerSocket
    private val serverJob: CompletableJob = Job()

    internal val middlewares = mutableListOf<Middleware>()

    /**
     * Returns this so that calls can be chained, as in add(a).add(b), where a runs before b.
     */
    fun add(middleware: Middleware): Server {
        middlewares.add(middleware)
        return this
    }

    override val coroutineContext
        get() = Dispatchers.IO + serverJob

    fun start() {
        serverSocket = ServerSocket(port)
        launch {
            // Once stop runs, accept fails on the closed socket and the error is logged. isActive
            // is then false, so the loop ends.
            while (isActive) {
                try {
                    val clientSocket = serverSocket.accept()

                    launch { handleRequest(clientSocket) }
                } catch (e: Exception) {
                    logger.error(e) { "Server exception: ${e.message}" }
                }
            }
        }
    }

    internal suspend fun handleRequest(clientSocket: Socket) = withContext(Dispatchers.IO) {
        try {
            clientSocket.use { socket ->
                try {
                    val inputStream = socket.getInputStream()
                    val httpRequest = HttpRequestParser.parse(inputStream)

                    // A null result means nothing could be parsed, so the rest of the input is
                    // logged and no reply is sent.
                    if (httpRequest != null) {
                        val httpResponse = HttpResponse()
                        // Headers are added only after the chain returns, so middlewares cannot
                        // overwrite them.
                        next(httpRequest, httpResponse, 0)

                        httpResponse.addMinimalHeaders()

                        val outputStream = socket.getOutputStream()
                        httpResponse.writeToOutput(outputStream)
                    } else {
                        val rawRequest = inputStream.bufferedReader().use { it.readText() }
                        logger.warn { "Failed to parse request: $rawRequest" }
                    }
                } catch (e: Exception) {
                    logger.error(e) { "Error handling request: ${e.message}" }
                    // Send error response to the client
                    if (e is HttpRequestParsingException) {
                        socket.getOutputStream().sendErrorResponse(400, "Bad Request")
                    } else {
                        socket.getOutputStream().sendErrorResponse(500, "Internal Server Error")
                    }
                }
            }
        } catch (e: IOException) {
            logger.error(e) { "I/O error with client socket: ${e.message}" }
        } catch (e: Exception) {
            logger.error(e) { "Unexpected error: ${e.message}" }
        }
    }

    /**
     * The callback passed to each middleware advances to index + 1. A middleware that never calls
     * it ends the chain. With two middlewares, index 2 is reached and returns.
     */
    private fun next(httpRequest: HttpRequest, httpResponse: HttpResponse, index: Int) {
        if (index< middlewares.size) {
            middlewares[index].handleRequest(httpRequest, httpResponse) {
                next(httpRequest, httpResponse, index + 1)
            }
        }
    }

    /**
     * Sends a status line with no body, for example "HTTP/1.1 400 Bad Request", with
     * Content-Length 0 and Connection: close.
     */
    internal fun OutputStream.sendErrorResponse(statusCode: Int, statusMessage: String) {
        val response = "HTTP/1.1 $statusCode $statusMessage${NEW_LINE}Content-Length: 0${NEW_LINE}Connection: close${NEW_LINE}${NEW_LINE}"
        try {
            write(response.toByteArray())
            flush()
        } catch (e: IOException) {
            logger.error(e) { "Failed to send error response: ${e.message}" }
        }
    }

    fun stop() {
        serverJob.cancel()
        // This guard lets stop run before start has opened the socket.
        if (::serverSocket.isInitialized) serverSocket.close()
        logger.info {"Server stopped"}
    }


}
