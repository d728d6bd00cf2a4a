/*
 * Starts a Server with two middlewares on a free port and sends raw requests over sockets. It
 * checks the answers to a normal request, a malformed request line and a middleware that throws.
 * It then checks that stop() frees the port.
 */
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerTest {
    /**
     * Port 0 lets the system pick a free port, which is then released for the server.
     */
    private val port = ServerSocket(0).use { it.localPort }

    private fun send(request: String): String {
        return Socket("localhost", port).use { socket ->
            socket.getOutputStream().write(request.toByteArray())
            // readBytes returns once the server closes the connection after its answer.
            socket.getInputStream().readBytes().toString(Charsets.UTF_8)
        }
    }

    @Test
    fun `runs the middleware chain and answers errors`() {
        val server = Server(port)
            .add { request, _, next -> if (request.path == "/boom") error("boom") else next() }
            .add { request, response, _ -> response.body = "héllo ${request.uri()}" }
        server.start()

        val answer = send("GET /hi?a=1 HTTP/1.1\r\nHost: x\r\n\r\n")
        assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\n"), answer)
        // "héllo /hi?a=1" has 13 characters but 14 UTF-8 bytes, as é takes two.
        assertTrue(answer.contains("Content-Length: 14\r\n"), answer)
        assertTrue(answer.endsWith("\r\n\r\nhéllo /hi?a=1"), answer)

        assertTrue(send("GET /\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request\r\n"))
        assertTrue(send("GET /boom HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 500 Internal Server Error\r\n"))

        server.stop()
        // close() only signals the thread blocked in accept(), so refusal may take a moment
        val refused = (1..50).any {
            try {
                Socket("localhost", port).close()
                Thread.sleep(100)
                false
            } catch (e: ConnectException) {
                true
            }
        }
        assertTrue(refused, "port $port still accepts after stop()")
    }
}
