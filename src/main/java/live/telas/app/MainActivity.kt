/*
 * Hosts the site in a full-screen WebView and serves as the native end of a JSON message channel
 * named telasAndroid. Page requests are dispatched on their tipo field, and every reply is posted
 * back carrying the request's id. Screen-capture requests run a chain that shares the pending
 * reply callback aoPermitirTela and the querSom/somPermitido flags: overlay prompt, then
 * notification permission on Android 13+, then microphone, then the system capture consent screen.
 * Activity-result launchers are registered as fields so they exist before the activity starts, and
 * the handlers that hold a stored callback invoke it and then clear it.
 */
package live.telas.app

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.IntentCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Abre o site do Telas num WebView e atende os pedidos que a página manda
 * pelo canal nativo `telasAndroid` (captura de tela, câmera, atualização).
 */
class MainActivity : ComponentActivity() {

    /**
     * Created in onCreate and destroyed in onDestroy; the message listener, back handling and
     * saved state all go through this instance.
     */
    private lateinit var web: WebView
    /**
     * Root container whose padding absorbs the window insets, so the WebView inside it is shrunk
     * rather than drawn under the bars.
     */
    private lateinit var raiz: FrameLayout
    /**
     * Pending file-chooser callback; a new chooser first answers the old one with null, and the
     * result handler clears it after delivering the files.
     */
    private var arquivos: ValueCallback<Array<Uri>>? = null
    /**
     * Fullscreen view supplied by the page plus its callback; while non-null, Back leaves
     * fullscreen instead of navigating.
     */
    private var telaCheia: Pair<View, WebChromeClient.CustomViewCallback>? = null

    /** Responde à página quando a captura de tela for liberada (ou não). */
    private var aoPermitirTela: ((Boolean) -> Unit)? = null
    /**
     * Copied from the som field of the latest pedirTela request and read by pedirAudio to decide
     * whether to ask for the microphone.
     */
    private var querSom = false
    /**
     * Reset to false on every pedirTela and set only when RECORD_AUDIO is held or granted; the
     * reply reports sound only when this is true and the device runs Android 10 or later.
     */
    private var somPermitido = false

    /**
     * Used as the only allowed origin for the message listener and compared, after trimming a
     * trailing slash, with the origin of camera requests; the first load appends a slash to it.
     */
    private val SITE = "https://site.example"
    /**
     * Main-thread coroutine scope for page replies and update work; it is cancelled in onDestroy,
     * so any reply still in flight is never sent.
     */
    private val escopo = MainScope()
    /** Canal de volta pra página (avisos de atualização). */
    private var paraPagina: JavaScriptReplyProxy? = null

    override fun onCreate(estado: Bundle?) {
        // Runs before super.onCreate so the window draws behind both system bars, each given a
        // dark style with a fully transparent scrim.
        enableEdgeToEdge(SystemBarStyle.dark(0), SystemBarStyle.dark(0))
        super.onCreate(estado)

        web = WebView(this)
        // Fundo enquanto o site ainda não pintou.
        raiz = FrameLayout(this).apply {
            setBackgroundColor(0xFF05070F.toInt())
            addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        setContentView(raiz)

        // Returning CONSUMED stops the WebView from receiving the same insets again; since ime is
        // included, the bottom padding grows when the keyboard opens and the page is resized above
        // it.
        ViewCompat.setOnApplyWindowInsetsListener(raiz) { v, i ->
            // Barras, teclado e recorte da câmera viram margem da página.
            val m = i.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.displayCutout())
            v.setPadding(m.left, m.top, m.right, m.bottom)
            WindowInsetsCompat.CONSUMED
        }

        web.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the page start media without a tap.
            mediaPlaybackRequiresUserGesture = false
            // Required for onCreateWindow below to be called when the page opens a new window.
            setSupportMultipleWindows(true)
            textZoom = 100 // o app manda, não muda com a fonte do aparelho
            // Appends an app marker to the default user agent so the page can detect that it runs
            // inside this app.
            userAgentString = "$userAgentString TelasAndroid/1.0.4"
        }

        web.webViewClient = object : WebViewClient() {
            // Only http and https stay in the WebView; any other scheme is handed to abrirFora and
            // returning true cancels the load here.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                if (r.url.scheme == "https" || r.url.scheme == "http") return false
                abrirFora(r.url)
                return true
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                arquivos?.onReceiveValue(null)
                arquivos = cb
                // If no app can pick files, the callback is dropped before returning false, so it
                // is not answered a second time by a later chooser.
                return try { escolherArquivo.launch(p.createIntent()); true }
                catch (e: ActivityNotFoundException) { arquivos = null; false }
            }

            override fun onPermissionRequest(r: PermissionRequest) {
                val camera = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                // Só a câmera, e só do site.
                if (r.origin.toString().trimEnd('/') == SITE && camera.all { it in r.resources }) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        r.grant(camera)
                    } else {
                        // Um pedido novo de câmera substitui o anterior.
                        aoPermitirCamera?.invoke(false)
                        // Stored until the runtime permission result arrives in permitirCamera,
                        // which grants or denies this same request.
                        aoPermitirCamera = { ok -> if (ok) r.grant(camera) else r.deny() }
                        permitirCamera.launch(Manifest.permission.CAMERA)
                    }
                } else {
                    r.deny()
                }
            }

            // Popups get a throwaway WebView: its first navigation is sent to abrirFora and the
            // view is destroyed, so links opened in a new window do not render inside the app.
            override fun onCreateWindow(v: WebView, dialogo: Boolean, gesto: Boolean, msg: Message): Boolean {
                val transiente = WebView(this@MainActivity)
                transiente.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(t: WebView, r: WebResourceRequest): Boolean {
                        abrirFora(r.url)
                        t.destroy()
                        return true
                    }
                }
                (msg.obj as WebView.WebViewTransport).webView = transiente
                // Hands the new WebView back to the WebView that asked for the window.
                msg.sendToTarget()
                return true
            }

            // Any earlier fullscreen view is dismissed first. The new view is added to the decor
            // view, outside raiz, so the inset padding does not shrink it.
            override fun onShowCustomView(v: View, cb: CustomViewCallback) {
                telaCheia?.second?.onCustomViewHidden()
                telaCheia = v to cb
                (window.decorView as FrameLayout).addView(v,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                barras(mostrar = false)
            }

            // Also drops any landscape lock the page set with deitar.
            override fun onHideCustomView() {
                telaCheia?.let { (window.decorView as FrameLayout).removeView(it.first) }
                telaCheia = null
                barras(mostrar = true)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }

        // Pedidos da página; a resposta volta com o mesmo id do pedido.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Accepts messages only from the site's origin; the next line also ignores messages
            // that do not come from the main frame.
            WebViewCompat.addWebMessageListener(web, "telasAndroid", setOf(SITE)) { _, msg, _, principal, resposta ->
                if (!principal) return@addWebMessageListener
                // Null or non-JSON data is dropped with no reply.
                val p = runCatching { JSONObject(msg.data ?: "") }.getOrNull() ?: return@addWebMessageListener
                // The latest reply proxy is kept so Atualizador.aoMudar can push messages without
                // a request.
                paraPagina = resposta
                val t = p.optString("tipo")
                // Example: {"tipo":"versao","id":7} is answered with {"versao":…, "id":7}; a
                // request without an id is answered with id 0, the optInt default.
                fun volta(o: JSONObject) { resposta.postMessage(o.put("id", p.optInt("id")).toString()) }
                when (t) {
                    "transmitir" -> escopo.launch { volta(Transmissao.iniciar(this@MainActivity, p)) }
                    "versao" -> volta(JSONObject().put("versao", "1.0.4"))
                    "estado" -> escopo.launch { volta(Transmissao.estado()) }
                    "pedirTela" -> {
                        // Um pedido novo cancela o anterior.
                        aoPermitirTela?.invoke(false)
                        // Audio is asked for only if the page wanted sound; the flag is read later
                        // by pedirAudio.
                        querSom = p.optBoolean("som")
                        somPermitido = false
                        // Completed by permitirTela, or with false by pedirCaptura when no consent
                        // screen exists, or by a newer pedirTela.
                        aoPermitirTela = { ok ->
                            volta(JSONObject()
                                .put("ok", ok)
                                .put("som", ok && somPermitido && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q))
                        }
                        // Continues the chain: the overlay prompt, then the notification
                        // permission on Android 13+, whose result handler calls pedirAudio, which
                        // ends in pedirCaptura.
                        pedirSobrepor {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permitirNotificacao.launch(Manifest.permission.POST_NOTIFICATIONS)
                            else pedirAudio()
                        }
                    }
                    "atualizacao" -> volta(JSONObject().put("e", Atualizador.estado ?: JSONObject.NULL))
                    "google" -> escopo.launch { volta(Google.entrar(this@MainActivity, p.optString("cliente"))) }
                    "procurar" -> escopo.launch {
                        // Passes true to Atualizador.procurar, unlike the call in onStart; the
                        // empty reply is sent only after the search returns.
                        Atualizador.procurar(this@MainActivity, true)
                        volta(JSONObject())
                    }
                    "instalar" -> {
                        // The reply below is sent at once, before any install or settings screen
                        // has finished.
                        if (packageManager.canRequestPackageInstalls()) instalar()
                        else pedirInstalar()
                        volta(JSONObject())
                    }
                    "deitar" -> {
                        // sim true locks to landscape following the sensor; anything else returns
                        // control to the system.
                        requestedOrientation = if (p.optBoolean("sim")) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                    "parar" -> { Transmissao.parar(); volta(JSONObject().put("ok", true)) }
                }
            }
        }

        // Back first leaves fullscreen, then walks WebView history, and at the first page moves
        // the task to the background instead of finishing, so the loaded page survives.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (telaCheia != null) telaCheia?.second?.onCustomViewHidden()
                else if (web.canGoBack()) web.goBack()
                else moveTaskToBack(true)
            }
        })

        // Uma atualização achada em segundo plano avisa o site aberto.
        Atualizador.aoMudar = { e -> paraPagina?.postMessage(JSONObject().put("tipo", "atualizacao").put("e", e).toString()) }

        // If restoring produced no URL, as on a first launch, the site root is loaded.
        if (estado != null) web.restoreState(estado)
        if (web.url == null) web.loadUrl("$SITE/")
        // The launching intent is handled the same way as intents that arrive later in
        // onNewIntent.
        lerIntent(intent)
    }

    /**
     * Pergunta uma vez só se o Telas pode aparecer por cima dos apps;
     * depois segue com [depois].
     */
    private fun pedirSobrepor(depois: () -> Unit) {
        val s = getSharedPreferences("telas", MODE_PRIVATE)
        // Skips the prompt when overlays are already allowed or the question was asked before,
        // going straight to the next step.
        if (Settings.canDrawOverlays(this) || s.getBoolean("sobrepor-perguntado", false)) return depois()
        // The flag is written before the dialog shows, so whichever button is chosen the prompt
        // never returns.
        s.edit().putBoolean("sobrepor-perguntado", true).apply()
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Botão da live por cima dos apps")
            .setMessage(
                "Com ele você vê que a live está no ar e, tocando nele, " +
                "muda o volume, troca o que aparece e para a live sem voltar ao Telas." +
                "\n\nNa próxima tela, ligue a chave do Telas e volte.")
            .setPositiveButton("Ligar") { _, _ ->
                aposSobrepor = depois
                // aposSobrepor is invoked by permitirSobrepor when the user comes back from
                // settings; without a settings screen, the chain continues right away.
                try { permitirSobrepor.launch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))) }
                catch (e: ActivityNotFoundException) { aposSobrepor = null; depois() }
            }
            .setNegativeButton("Agora não") { _, _ -> depois() }
            .setCancelable(false)
            .show()
    }

    /**
     * Long toast used for update errors.
     */
    private fun avisar(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    /** Instala a atualização; se falhar, avisa. */
    private fun instalar(): Job = escopo.launch {
        // Any failure thrown by Atualizador.instalar is caught and shown with its message instead
        // of crashing.
        runCatching { Atualizador.instalar(this@MainActivity) }
            .onFailure { avisar("Não deu pra atualizar: ${it.message}") }
    }

    /**
     * Explains the one-time install permission before opening settings; permitirInstalar checks
     * the permission again on return, and "Agora não" does nothing.
     */
    private fun pedirInstalar() {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Atualizar o Telas")
            .setMessage(
                "Na primeira vez, o Android pede uma liberação pro Telas se " +
                "atualizar sozinho." +
                "\n\nNa próxima tela, ligue a chave do Telas e volte. " +
                "Das próximas vezes, a atualização entra sem perguntar.")
            .setPositiveButton("Continuar") { _, _ ->
                try { permitirInstalar.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) }
                catch (e: ActivityNotFoundException) { instalar() }
            }
            .setNegativeButton("Agora não", null)
            .show()
    }

    /** Pede o microfone se a página quis som; depois pede a captura. */
    private fun pedirAudio() {
        // Below Android 10 the microphone is never requested, so somPermitido stays false.
        if (querSom && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                somPermitido = true
                pedirCaptura()
            } else {
                permitirAudio.launch(Manifest.permission.RECORD_AUDIO)
            }
        } else {
            pedirCaptura()
        }
    }

    /** Pede a captura da tela. */
    private fun pedirCaptura() {
        // Without a consent screen, the pending page reply is answered with false and cleared.
        try {
            val m = getSystemService(MediaProjectionManager::class.java)
            permitirTela.launch(m.createScreenCaptureIntent())
        } catch (e: ActivityNotFoundException) {
            aoPermitirTela?.invoke(false)
            aoPermitirTela = null
        }
    }

    private val escolherArquivo = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        arquivos?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data))
        arquivos = null
    }

    /**
     * Stores the consent data in Transmissao.permissao, or null when refused, and replies ok from
     * whether it was stored.
     */
    private val permitirTela = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        Transmissao.permissao = if (r.resultCode == RESULT_OK) r.data else null
        aoPermitirTela?.invoke(Transmissao.permissao != null)
        aoPermitirTela = null
    }
    /**
     * The notification result is ignored; the chain goes on either way.
     */
    private val permitirNotificacao = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        pedirAudio()
    }
    /**
     * A refused microphone only turns off sound; capture is still requested.
     */
    private val permitirAudio = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        somPermitido = ok
        pedirCaptura()
    }
    private val permitirCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        aoPermitirCamera?.invoke(ok)
        aoPermitirCamera = null
    }
    private var aoPermitirCamera: ((Boolean) -> Unit)? = null
    private var aposSobrepor: (() -> Unit)? = null

    /**
     * The settings result code is ignored: the chain continues whether or not the overlay
     * permission was turned on.
     */
    private val permitirSobrepor = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        aposSobrepor?.invoke()
        aposSobrepor = null
    }

    /**
     * Installs only if the permission is now held; returning without it does nothing.
     */
    private val permitirInstalar = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (packageManager.canRequestPackageInstalls()) instalar()
    }

    // Uma nova permissão de captura troca o que a live mostra.
    private val permitirTroca = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val d = r.data
        // A cancelled or empty consent leaves the running capture unchanged.
        if (r.resultCode != RESULT_OK || d == null) return@registerForActivityResult
        escopo.launch { Transmissao.trocar(this@MainActivity, d) }
    }

    /** Abre o link em outro app. */
    fun abrirFora(u: Uri) {
        // Opens in a separate task; links no app can handle are silently ignored.
        try { startActivity(Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (e: ActivityNotFoundException) { /* sem app pra esse link */ }
    }

    /**
     * Hiding uses swipe-to-reveal behaviour, so bars can still be shown briefly during fullscreen.
     */
    private fun barras(mostrar: Boolean) {
        val c = WindowCompat.getInsetsController(window, window.decorView)
        if (mostrar) c.show(WindowInsetsCompat.Type.systemBars())
        else { c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE; c.hide(WindowInsetsCompat.Type.systemBars()) }
    }

    /** Trata as ações que chegam por Intent. */
    private fun lerIntent(i: Intent?) {
        // Handles actions from the Transmissao and Atualizador intents; any other action is
        // ignored.
        when (i?.action) {
            // Asks for a fresh capture consent, whose result permitirTroca passes to
            // Transmissao.trocar.
            Transmissao.TROCAR -> try {
                permitirTroca.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
            } catch (e: ActivityNotFoundException) { /* sem como pedir */ }
            Transmissao.PARAR -> Transmissao.parar()
            // Resultado da instalação da atualização.
            Atualizador.INSTALAR -> {
                // A missing status extra defaults to STATUS_FAILURE, which lands in the error
                // branch below.
                val estado = i.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE)
                when (estado) {
                    // Deu certo, ou o usuário desistiu: nada a avisar.
                    PackageInstaller.STATUS_SUCCESS,
                    PackageInstaller.STATUS_FAILURE_ABORTED -> {}
                    // O Android quer a confirmação do usuário.
                    PackageInstaller.STATUS_PENDING_USER_ACTION ->
                        IntentCompat.getParcelableExtra(i, Intent.EXTRA_INTENT, Intent::class.java)
                            ?.takeIf { paraOutroApp(it) }
                            ?.let { try { startActivity(it) } catch (e: ActivityNotFoundException) {} }
                    else -> avisar(
                        "Não deu pra atualizar o Telas (${i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: estado}). " +
                            "Baixe de novo em site.example/baixar/Telas.apk.")
                }
            }
        }
    }

    /** A confirmação vai para outro app e não repassa acesso a arquivos do Telas. */
    private fun paraOutroApp(i: Intent): Boolean {
        // Intents with a selector are refused, because the selector rather than this intent
        // decides which activity opens.
        if (i.selector != null) return false
        val alvo = i.resolveActivity(packageManager) ?: return false
        val concede = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        // Example: a target in another package with no grant flags passes; the same intent with
        // FLAG_GRANT_READ_URI_PERMISSION set, or resolving to this app, is rejected.
        return alvo.packageName != packageName && (i.flags and concede) == 0
    }

    /**
     * Lets capture, stop and install-status intents reach an activity that is already running.
     */
    override fun onNewIntent(i: Intent) { super.onNewIntent(i); lerIntent(i) }

    /** Com o Telas na frente, avisa a bolha, tira a notificação e procura atualização. */
    override fun onStart() {
        super.onStart()
        Bolha.telasNaFrente(true)
        // Removes the notification identified by Atualizou.AVISO.
        getSystemService(NotificationManager::class.java).cancel(Atualizou.AVISO)
        // Searches for updates on every start, without the true flag used by the procurar request.
        escopo.launch { Atualizador.procurar(this@MainActivity) }
    }

    override fun onStop() {
        // Foreground state is cleared before super.onStop.
        Bolha.telasNaFrente(false)
        super.onStop()
    }

    /** Se o login do Google ainda espera resposta ao voltar, cancela depois de 2 s. */
    override fun onResume() {
        super.onResume()
        // The flag is checked again after the delay, so a login that answered in the meantime is
        // not cancelled.
        if (Google.esperando) escopo.launch { delay(2_000); if (Google.esperando) Google.cancelar() }
    }

    /**
     * Lets onCreate restore the page history after the activity is recreated.
     */
    override fun onSaveInstanceState(s: Bundle) { super.onSaveInstanceState(s); web.saveState(s) }

    /**
     * aoMudar is cleared first so a later update event does not post to a page that is being
     * destroyed; then the coroutines stop and the WebView is released.
     */
    override fun onDestroy() {
        Atualizador.aoMudar = null
        escopo.cancel()
        web.destroy()
        super.onDestroy()
    }
}
