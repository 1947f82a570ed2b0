/*
 * Plays the update server on loopback. An HttpServer on a free port serves json and apk under
 * /baixar/ and records each requested path in pedidos. A URL stream handler factory sends https
 * connections for atualizacoes.example to that server and fails for any other host. Tests set json
 * and apk before a check and read pedidos afterwards; the fields are volatile and the list
 * copy-on-write because the server thread uses them.
 */
package live.telas.app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The update folder, played on this machine: a local HTTP server, to which the JVM routes
 * Atualizador's https address. Nothing else goes out.
 */
object Pasta {
    @Volatile var json: String? = null
    @Volatile var apk: ByteArray? = null
    val pedidos = CopyOnWriteArrayList<String>()

    /**
     * Port 0 lets the system pick a free port, which is then read back from servidor.address.
     */
    private val servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/baixar/") { t ->
            pedidos += t.requestURI.path
            val corpo = when (t.requestURI.path) {
                "/baixar/android.json" -> json?.toByteArray()
                "/baixar/Telas.apk" -> apk
                else -> null
            }
            // A 404 with length -1 sends no body, for an unknown path or a field that is null.
            if (corpo == null) t.sendResponseHeaders(404, -1)
            else { t.sendResponseHeaders(200, corpo.size.toLong()); t.responseBody.write(corpo) }
            t.close()
        }
        start()
    }

    init {
        // A JVM accepts this factory only once, so it is set in the object's init. Returning null
        // for other protocols leaves them to their default handlers.
        URL.setURLStreamHandlerFactory { protocolo ->
            if (protocolo != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    if (u.host != "atualizacoes.example") throw IOException("no network here: ${u.host}")
                    // u.file keeps both the path and the query.
                    return URL("http", servidor.address.hostString, servidor.address.port, u.file).openConnection()
                }
            }
        }
    }

    /** A real APK of Telas with [codigo] as its version code, made by Debian's aapt. */
    fun apk(codigo: Int): ByteArray {
        // Builds an APK from a manifest alone with aapt, linking against the framework resources
        // at that path. check fails the test if aapt exits with a nonzero code.
        val d = Files.createTempDirectory("apk").toFile()
        File(d, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="live.telas.app" android:versionCode="$codigo" android:versionName="1.0.$codigo" />""")
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "$d/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$d/x.apk").inheritIO().start()
        check(aapt.waitFor() == 0) { "aapt failed" }
        return File(d, "x.apk").readBytes().also { d.deleteRecursively() }
    }
}
