/*
 * Tests the live through the page channel on a 1080 by 2400 display, with notification, audio and
 * overlay permissions granted before the activity opens. noAr grants the capture and then sends
 * transmitir. BolhaTest calls abre, fecha, noAr and estado, so they are not private. fecha stops
 * any live so that Transmissao's shared state does not carry into the next test.
 */
package live.telas.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.view.WindowManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class TransmissaoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val avisos = app.getSystemService(NotificationManager::class.java)
    lateinit var p: Pagina

    @Before
    fun abre() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        // The display size is set before Pagina so the activity sees it when it starts.
        val tela = shadowOf(app.getSystemService(WindowManager::class.java).defaultDisplay)
        tela.setRealWidth(1080)
        tela.setRealHeight(2400)
        p = Pagina()
    }

    @After
    fun fecha() { Transmissao.parar(); Pagina.roda() }

    /** pedirTela with the capture granted, then transmitir. */
    fun noAr(): JSONObject {
        val r = p.manda("""{"tipo":"pedirTela","id":8,"som":true}""")
        p.responde(Activity.RESULT_OK, Intent())
        assertEquals("""{"ok":true,"som":true,"id":8}""", r.single())
        return p.pede("""{"tipo":"transmitir","id":9,"url":"wss://sala.example","token":"t","altura":720,"som":true}""")
    }

    fun estado() = p.pede("""{"tipo":"estado","id":10}""")

    @Test
    fun transmiteDoTamanhoDaTelaEMostraAsCamadas() {
        // transmitir before any capture has been granted answers with erro.
        assertTrue(p.pede("""{"tipo":"transmitir","id":9,"url":"wss://sala.example","token":"t"}""").has("erro"))
        val r = noAr()
        assertEquals("""{"ok":true,"som":true,"id":9}""", r.toString())
        val aviso = shadowOf(avisos).getNotification(7)
        // Notification 7 carries a single "Parar" action.
        assertEquals("Parar", aviso.actions.single().title)
        val e = estado()
        assertTrue(e.getBoolean("ativo"))
        // Height 720 with the screen's 2400:1080 ratio gives a width of 2400 × 720 / 1080 = 1600.
        assertEquals("""{"w":1600,"h":720,"fps":30,"bps":3000000}""", e.getJSONObject("config").toString())
        val sai = e.getJSONArray("sai")
        // The media source matches the config size; one outbound layer targets 3000000 and a
        // second, at 320x180, targets 100000.
        assertEquals(listOf("media-source:1600x720", "outbound-rtp:1600x720@3000000", "outbound-rtp:320x180@100000"),
            (0 until sai.length()).map { sai.getJSONObject(it) }.map {
                "${it.getString("t")}:${it.getInt("w")}x${it.getInt("h")}" + (it.opt("alvo")?.let { a -> "@$a" } ?: "")
            })
    }

    @Test
    fun enderecoRuimDaErroENaoDeixaNadaNoAr() {
        p.manda("""{"tipo":"pedirTela","id":8}""")
        p.responde(Activity.RESULT_OK, Intent())
        // An https address instead of wss fails with "Não deu pra abrir a live", posts no
        // notification and leaves nothing active.
        val r = p.pede("""{"tipo":"transmitir","id":9,"url":"https://sala.example","token":"t"}""")
        assertTrue(r.getString("erro").startsWith("Não deu pra abrir a live"))
        assertNull(shadowOf(avisos).getNotification(7))
        assertFalse(estado().getBoolean("ativo"))
    }

    @Test
    fun pararPelaPaginaEPelaNotificacao() {
        noAr()
        assertEquals("""{"ok":true,"id":11}""", p.pede("""{"tipo":"parar","id":11}""").toString())
        assertNull(shadowOf(avisos).getNotification(7))
        assertFalse(estado().getBoolean("ativo"))

        noAr()
        // Delivering a PARAR intent to the activity stops the live just as the page's parar
        // message does.
        p.tela.newIntent(Intent(Transmissao.PARAR))
        Pagina.roda()
        assertNull(shadowOf(avisos).getNotification(7))
        assertFalse(estado().getBoolean("ativo"))
    }

    @Test
    fun trocarPedeNovaCapturaEALiveSegue() {
        noAr()
        p.tela.newIntent(Intent(Transmissao.TROCAR))
        // The notification is cancelled before the new capture is answered, so its return
        // afterwards shows the live posted it again, still active and with sound.
        avisos.cancel(7)
        p.responde(Activity.RESULT_OK, Intent())
        assertTrue(estado().getBoolean("ativo"))
        assertTrue(estado().getBoolean("som"))
        assertEquals("Parar", shadowOf(avisos).getNotification(7).actions.single().title)
    }
}
