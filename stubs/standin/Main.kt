// Stand-in for the Paper server and its API, not Paper.
package standin

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/** Arranca el servidor en la carpeta del argumento (`server` por defecto) y lee la consola. */
fun main(args: Array<String>) {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%3\$s] %4\$s: %5\$s%6\$s%n")
    val server = StandInServer(File(args.getOrElse(0) { "server" }).absoluteFile).start()
    val lines = LinkedBlockingQueue<String>()
    thread(isDaemon = true) {
        generateSequence(::readLine).forEach(lines::put)
        lines.put("stop")
    }
    while (server.running) {
        lines.poll()?.let { line -> runCatching { server.run(line) }.onFailure { println("error: $it") } }
        server.tick()
        Thread.sleep(50)
    }
}
