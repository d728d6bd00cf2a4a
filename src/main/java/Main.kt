import http.server.ContentType
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

private val logger = KotlinLogging.logger { }

/**
 * The example: answers every request with its method, target and body as plain text, until Enter is pressed.
 */
fun main(args: Array<String>) {
    // A port argument that is not a number throws here rather than falling back to 8080.
    val port = args.firstOrNull()?.toInt() ?: 8080
    val server = Server(port).add { request, response, _ ->
        response.headers["Content-Type"] = ContentType.TEXT.value
        response.body = "${request.method} ${request.uri()}$NEW_LINE${request.body.orEmpty()}"
    }
    server.start()
    logger.info { "Listening on port $port; press Enter to stop" }
    // This returns null when standard input ends, so the server also stops then.
    readlnOrNull()
    server.stop()
    // exec:java closes its class loader once main returns, so let the accept loop end first
    runBlocking { server.coroutineContext.job.join() }
}
