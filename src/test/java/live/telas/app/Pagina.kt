package live.telas.app

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app as its user starts it, and the site's page talking to it. */
class Pagina {
    /** The activity that the manifest's launcher intent resolves to. */
    val tela: ActivityController<MainActivity>
    val web: WebView

    init {
        Pasta.pedidos // the update folder on this machine, before the first onStart checks it
        val app = RuntimeEnvironment.getApplication()
        val abrir = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val nome = app.packageManager.resolveActivity(abrir, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        tela = Robolectric.buildActivity(Class.forName(nome) as Class<MainActivity>, abrir).setup()
        web = (tela.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
    }

    val atividade get() = tela.get()

    /** Posts a page message and lets the main thread run; the list fills with the replies. */
    fun manda(json: String, origem: String = SITE, principal: Boolean = true): MutableList<String> =
        SupportLibReflectionUtil.postar(web, origem, json, principal).also { roda() }

    /** The one reply to [json], once it has come. */
    fun pede(json: String): JSONObject {
        val r = manda(json)
        ate { r.isNotEmpty() }
        return JSONObject(r.single())
    }

    /** Answers the last screen the app opened for a result. */
    fun responde(resultado: Int, dados: Intent? = null) {
        val s = shadowOf(atividade)
        s.receiveResult(s.nextStartedActivityForResult.intent, resultado, dados)
        roda()
    }

    companion object {
        const val SITE = "https://site.example"

        fun roda() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the main thread until [cond] holds (work on other threads included), 10 s at most. */
        fun ate(cond: () -> Boolean) {
            val fim = System.currentTimeMillis() + 10_000
            while (true) {
                roda()
                if (cond()) return
                check(System.currentTimeMillis() < fim) { "timed out" }
                Thread.sleep(10)
            }
        }
    }
}
