/*
 * Tests Google sign-in with PKCE, with the test acting as the browser. entra sends a "google"
 * message, waits for the Custom Tab's started activity to read its address, and then calls the
 * loopback redirect_uri with a query built from the state the app sent. The page's reply holds the
 * code, verifier and redirect address, or an error text.
 */
package live.telas.app

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The test is the browser: it reads the Custom Tab's address and calls the loopback redirect. */
@RunWith(RobolectricTestRunner::class)
class GoogleTest {
    private val p = Pagina()

    /** Signs in; [volta] gives the redirect's query from the state the app sent. */
    private fun entra(volta: (String) -> String): Pair<Uri, JSONObject> {
        val r = p.manda("""{"tipo":"google","id":17,"cliente":"cliente-1"}""")
        var aba: Uri? = null
        // Polled, because the tab's address is known only once an activity has been started.
        Pagina.ate { aba = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.data; aba != null }
        val u = aba!!
        val c = URL(u.getQueryParameter("redirect_uri") + "/?" + volta(u.getQueryParameter("state")!!)).openConnection() as HttpURLConnection
        // The loopback server answers the browser with 200 whether the login worked or not.
        assertEquals(200, c.responseCode)
        Pagina.ate { r.isNotEmpty() }
        return u to JSONObject(r.single())
    }

    @Test
    fun entraComPkce() {
        val (u, r) = entra { "code=codigo-1&state=$it" }
        assertEquals("cliente-1" to "S256", u.getQueryParameter("client_id") to u.getQueryParameter("code_challenge_method"))
        // The S256 challenge is the unpadded base64url SHA-256 of the verifier; recomputing it
        // from the reply shows the app sent a matching pair.
        val desafio = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(r.getString("verificador").toByteArray()))
        assertEquals(desafio, u.getQueryParameter("code_challenge"))
        assertEquals("codigo-1" to u.getQueryParameter("redirect_uri"), r.getString("codigo") to r.getString("retorno"))
    }

    @Test
    fun estadoErradoOuRecusaDaoErro() {
        // A state that differs from the one sent is refused, and error=access_denied is reported
        // as a cancelled login.
        assertEquals("O Google não confirmou o login. Tente de novo.", entra { "code=c&state=outro" }.second.getString("erro"))
        assertEquals("Você cancelou o login com o Google.", entra { "error=access_denied&state=$it" }.second.getString("erro"))
    }
}
