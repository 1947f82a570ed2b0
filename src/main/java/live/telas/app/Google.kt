/*
 * Runs a Google sign-in with PKCE and a loopback redirect. entrar opens a local ServerSocket on a
 * free port and builds the authorization URL with that port as the redirect. It opens the URL in a
 * Custom Tab, then blocks on IO inside esperar until the browser calls back. The shared servidor
 * field holds the listening socket, so cancelar can close it and break a pending accept. Every
 * outcome is a JSONObject: codigo, verificador and retorno for the code exchange, or erro with a
 * message for the user.
 */
package live.telas.app

import android.app.Activity
import android.net.Uri
import android.util.Base64
import androidx.browser.customtabs.CustomTabsIntent
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Login com o Google pelo fluxo OAuth com PKCE: abre o navegador seguro
// (Custom Tab) na conta do Google e espera a volta num servidorzinho local
// (http://127.0.0.1:porta). Devolve o código e o verificador PKCE pra troca.
object Google {

    /**
     * Set only while entrar is waiting. entrar's finally clears it only if it still points at that
     * call's own socket, so a newer login is left alone.
     */
    private var servidor: ServerSocket? = null
    val esperando get() = servidor != null

    /**
     * URL-safe base64 with no padding or line breaks, as PKCE and query values need; 32 random
     * bytes come out as 43 characters.
     */
    private fun b64(b: ByteArray) =
        Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private fun aleatorio(): String {
        val b = ByteArray(32); SecureRandom().nextBytes(b); return b64(b)
    }

    /**
     * Closing the socket makes a blocked accept throw, which entrar reports as a cancelled login.
     */
    fun cancelar() { runCatching { servidor?.close() } }

    // Abre o login do Google na atividade e espera o navegador voltar.
    // Devolve {codigo, verificador, retorno} ou {erro}.
    suspend fun entrar(atividade: Activity, cliente: String): JSONObject {
        // Any earlier pending login is dropped before a new one starts.
        cancelar()
        val verificador = aleatorio()   // PKCE
        // esperar only takes a code whose state matches this value.
        val estado = aleatorio()
        val sock = withContext(Dispatchers.IO) {
            // Port 0 lets the system pick a free port; the socket listens on loopback only, with a
            // backlog of 4.
            ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))
        }
        servidor = sock
        // The token exchange must use this exact redirect, so it is handed back with the code.
        val retorno = "http://127.0.0.1:${sock.localPort}"
        // S256 challenge: base64url of the SHA-256 of the verifier's UTF-8 bytes.
        val desafio = b64(MessageDigest.getInstance("SHA-256")
            .digest(verificador.toByteArray(Charsets.UTF_8)))
        val url = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth").buildUpon()
            .appendQueryParameter("client_id", cliente)
            .appendQueryParameter("redirect_uri", retorno)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", "openid email profile")
            .appendQueryParameter("code_challenge", desafio)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("state", estado)
            .appendQueryParameter("prompt", "select_account")
            .build()
        try {
            CustomTabsIntent.Builder().build().launchUrl(atividade, url)
        } catch (e: Exception) {
            cancelar(); servidor = null
            return JSONObject().put("erro", "Não achei um navegador no celular pra entrar com o Google.")
        }
        return try {
            withContext(Dispatchers.IO) { esperar(sock, estado, verificador, retorno) }
        } catch (e: SocketTimeoutException) {
            // No connection arrived within the socket timeout set in esperar.
            JSONObject().put("erro", "O login com o Google demorou demais. Tente de novo.")
        } catch (e: Exception) {
            // Any other failure, including the socket being closed by cancelar, ends up here.
            JSONObject().put("erro", "Você cancelou o login com o Google.")
        } finally {
            if (servidor === sock) servidor = null
            runCatching { sock.close() }
        }
    }

    // Bloqueia (em IO) até a volta do Google pelo servidorzinho local.
    private fun esperar(sock: ServerSocket, estado: String,
                        verificador: String, retorno: String): JSONObject {
        // The timeout applies to each accept, so every stray connection starts the 5 minutes over.
        sock.soTimeout = 300_000   // 5 min
        while (true) {
            sock.accept().use { c ->
                val entrada = c.getInputStream().bufferedReader()
                // An empty connection is closed by use, and the loop waits for the next one.
                val linha = entrada.readLine() ?: continue   // ignora conexão vazia
                // Reads and discards the headers up to the blank line or the end of the stream.
                while (true) { val h = entrada.readLine(); if (h.isNullOrEmpty()) break }
                // For "GET /?code=abc&state=xyz HTTP/1.1" this gives "/?code=abc&state=xyz". A
                // malformed line falls back to "/x", which gets a 404.
                val caminho = linha.split(" ").getOrNull(1) ?: "/x"
                val uri = Uri.parse("http://127.0.0.1$caminho")
                if (uri.path != "/") {   // favicon &c: só libera e segue
                    c.getOutputStream().write(
                        "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                    continue
                }
                // The page tries to jump back to the app through its scheme and keeps a button as
                // a fallback.
                val corpo = ("<!doctype html><meta charset=utf-8>" +
                    "<meta name=viewport content=\"width=device-width\">" +
                    "<title>Telas</title>" +
                    "<body style=\"background:#111;color:#eee;font:18px sans-serif;" +
                    "text-align:center;padding:30vh 16px 0\">" +
                    "<p>Pronto, você entrou.</p>" +
                    "<p><a href=\"live.telas.app://login\" style=\"display:inline-block;" +
                    "padding:14px 24px;background:#0E7C4A;color:#fff;text-decoration:none\">" +
                    "Voltar pro Telas</a></p>" +
                    "<script>location.href='live.telas.app://login'</script>")
                    .toByteArray(Charsets.UTF_8)
                // Content-Length counts UTF-8 bytes, not characters.
                c.getOutputStream().write(("HTTP/1.1 200 OK\r\n" +
                    "Content-Type: text/html; charset=utf-8\r\n" +
                    "Content-Length: ${corpo.size}\r\nConnection: close\r\n\r\n")
                    .toByteArray() + corpo)
                val codigo = uri.getQueryParameter("code")
                // Success needs both a code and a matching state. Otherwise access_denied is
                // reported as a cancel, and anything else as an unconfirmed login.
                return if (codigo != null && uri.getQueryParameter("state") == estado)
                    JSONObject().put("codigo", codigo)
                        .put("verificador", verificador).put("retorno", retorno)
                else JSONObject().put("erro",
                    if (uri.getQueryParameter("error") == "access_denied")
                        "Você cancelou o login com o Google."
                    else "O Google não confirmou o login. Tente de novo.")
            }
        }
    }
}
