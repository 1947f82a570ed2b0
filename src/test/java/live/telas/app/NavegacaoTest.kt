/*
 * Tests how MainActivity's WebView clients handle links, new windows, file choosing, camera
 * requests, full screen and back, plus the page's pedirTela and deitar messages. pedido builds a
 * main-frame GET request. abriuFora checks that the last activity started from the application was
 * a VIEW of that url in a new task. permissao answers the app's pending runtime permission
 * request.
 */
package live.telas.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.WindowCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class NavegacaoTest {
    private val p = Pagina()
    /**
     * Getters, so each use reads the current shadow and client.
     */
    private val s get() = shadowOf(p.atividade)
    private val chrome get() = shadowOf(p.web).webChromeClient

    private fun pedido(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun abriuFora(u: String) {
        val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to u, i.action to i.dataString)
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /** Answers the app's last permission request. */
    private fun permissao(nome: String, ok: Boolean) {
        val pedido = s.nextStartedActivityForResult.intent
        assertEquals(listOf(nome), pedido.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        // Granted in the shadow before the result arrives, so later permission checks agree with
        // the answer.
        if (ok) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(nome)
        s.receiveResult(pedido, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(nome))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (ok) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
        Pagina.roda()
    }

    @Test
    fun linksDaWebFicamOutrosEJanelasVaoPraFora() {
        val cliente = shadowOf(p.web).webViewClient
        // Site links stay in the WebView (false), while a mailto link is handled by sending it
        // outside.
        assertFalse(cliente.shouldOverrideUrlLoading(p.web, pedido("https://site.example/sala")))
        assertTrue(cliente.shouldOverrideUrlLoading(p.web, pedido("mailto:oi@site.example")))
        abriuFora("mailto:oi@site.example")

        val t = p.web.WebViewTransport()
        // onCreateWindow hands a new WebView back through the transport and returns true; any load
        // in that window then opens outside.
        assertTrue(chrome.onCreateWindow(p.web, false, true, Handler(Looper.getMainLooper()).obtainMessage(0, t)))
        assertTrue(shadowOf(t.webView).webViewClient.shouldOverrideUrlLoading(t.webView, pedido("https://outro.example/")))
        abriuFora("https://outro.example/")
    }

    @Test
    fun escolhaDeArquivoDevolveOUriOuNull() {
        val escolhas = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Each chooser call returns true; the OK result delivers the chosen Uri and the cancel
        // delivers null, in call order.
        assertTrue(chrome.onShowFileChooser(p.web, { escolhas += it?.toList() }, params))
        p.responde(Activity.RESULT_OK, Intent().setData(Uri.parse("content://fotos/1")))
        assertTrue(chrome.onShowFileChooser(p.web, { escolhas += it?.toList() }, params))
        p.responde(Activity.RESULT_CANCELED)
        assertEquals(listOf(listOf(Uri.parse("content://fotos/1")), null), escolhas)
    }

    @Test
    fun cameraSoProSiteEComAPermissao() {
        val respostas = mutableListOf<String>()
        fun pede(origem: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origem)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(r: Array<out String>) { respostas += "sim" }
            override fun deny() { respostas += "não" }
        })
        // Trace: another origin is refused without asking; the site's first request asks for
        // CAMERA, is denied and gives "não"; the second asks again and is granted; the third finds
        // the permission held and is granted without asking.
        pede("https://outro.example/")
        pede("https://site.example/")
        permissao(Manifest.permission.CAMERA, false)
        pede("https://site.example/")
        permissao(Manifest.permission.CAMERA, true)
        pede("https://site.example/")
        assertEquals(listOf("não", "não", "sim", "sim"), respostas)
    }

    @Test
    fun telaCheiaEVoltar() {
        val video = View(p.atividade)
        var escondeu = 0
        // The callback counts its calls and ends the full screen, as WebView would.
        chrome.onShowCustomView(video) { escondeu++; chrome.onHideCustomView() }
        val decor = p.atividade.window.decorView as FrameLayout
        assertEquals(decor, video.parent)
        // In full screen, the system bars come back only briefly, on a swipe.
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            WindowCompat.getInsetsController(p.atividade.window, decor).systemBarsBehavior)
        // Set here so the test can see that back restores UNSPECIFIED.
        p.atividade.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Back during full screen hides the view once, detaches it from the decor and releases the
        // orientation.
        p.atividade.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, escondeu)
        assertNull(video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, p.atividade.requestedOrientation)

        shadowOf(p.web).setCanGoBack(true)
        p.atividade.onBackPressedDispatcher.onBackPressed()
        // With history, back goes back in the WebView and the task stays.
        assertEquals(1, shadowOf(p.web).goBackInvocations)
        assertFalse(s.isTaskMovedToBack)
        shadowOf(p.web).setCanGoBack(false)
        p.atividade.onBackPressedDispatcher.onBackPressed()
        // With no history, back moves the task behind others without finishing the activity.
        assertTrue(s.isTaskMovedToBack && !p.atividade.isFinishing)
    }

    @Test
    fun pedirTelaPerguntaUmaVezEPedeNaOrdem() {
        // The first pedirTela shows a dialog; after its negative button, notifications are asked
        // (denied), then audio (granted), then capture (OK), giving ok and som true.
        val r = p.manda("""{"tipo":"pedirTela","id":8,"som":true}""")
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        Pagina.roda()
        permissao(Manifest.permission.POST_NOTIFICATIONS, false)
        permissao(Manifest.permission.RECORD_AUDIO, true)
        p.responde(Activity.RESULT_OK, Intent())
        assertEquals("""{"ok":true,"som":true,"id":8}""", r.single())

        ShadowAlertDialog.reset()
        val r2 = p.manda("""{"tipo":"pedirTela","id":9,"som":true}""")
        // The second time there is no dialog, and only notifications are asked, as audio is
        // already granted; cancelling the capture gives ok and som false.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        permissao(Manifest.permission.POST_NOTIFICATIONS, false)
        p.responde(Activity.RESULT_CANCELED)
        assertEquals("""{"ok":false,"som":false,"id":9}""", r2.single())
        // Transmissao.permissao is shared static state; clearing it keeps this capture grant from
        // reaching later tests.
        Transmissao.permissao = null
    }

    @Test
    fun deitarTravaEsolta() {
        p.manda("""{"tipo":"deitar","sim":true}""")
        // deitar true locks the screen to sensor landscape, and false releases it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.atividade.requestedOrientation)
        p.manda("""{"tipo":"deitar","sim":false}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, p.atividade.requestedOrientation)
    }
}
