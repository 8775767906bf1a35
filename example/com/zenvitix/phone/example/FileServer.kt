package com.zenvitix.phone.example

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The cloud's file server for a run: serves the files under [root] on loopback, with "Range: bytes=N-"
 * answered by 206. A file "<path>.status" holding a number answers that status instead of <path>; a file
 * "<path>.rate" holding a number sends <path> at that many bytes per second (a slow network); with a file
 * "<path>.whole" the server ignores Range and sends all of <path> with 200.
 */
class FileServer(private val root: File, port: Int = 0, private val out: (String) -> Unit = ::println) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            out("server ${ex.requestMethod} ${ex.requestURI}${range?.let { " Range: $it" } ?: ""}")
            val file = File(root, ex.requestURI.path.trimStart('/'))
            val status = File(file.path + ".status").takeIf { it.isFile }?.readText()?.trim()?.toInt()
            val bytes = file.takeIf { status == null && it.isFile }?.readBytes()
            val partial = range != null && !File(file.path + ".whole").isFile
            val from = range?.takeIf { partial }?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
            when {
                bytes == null -> ex.sendResponseHeaders(status ?: 404, -1)
                from >= bytes.size && from > 0 -> ex.sendResponseHeaders(416, -1)
                else -> {
                    if (partial) {
                        ex.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                    }
                    ex.sendResponseHeaders(if (partial) 206 else 200, (bytes.size - from).toLong())
                    val rate = File(file.path + ".rate").takeIf { it.isFile }?.readText()?.trim()?.toInt()
                    ex.responseBody.use { body ->
                        if (rate == null) body.write(bytes, from, bytes.size - from)
                        else for (at in from until bytes.size step rate / 10) {
                            body.write(bytes, at, minOf(rate / 10, bytes.size - at)); body.flush(); Thread.sleep(100)
                        }
                    }
                }
            }
            ex.close()
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.start()
    }

    fun stop() = server.stop(0)
}
