/*
 * Tests the updater through the page channel, in name order, because each step uses what the one
 * before leaves behind: a_ ends with version 7 downloaded and "pronta", and b_ installs it.
 * procura sets what the Pasta server offers, waits for any earlier check to finish by reading
 * Atualizador's private procurando flag, and then sends a procurar message. fases picks the phase
 * strings out of the page's notices. c_ feeds installer results to the activity through new
 * intents, and d_ sends the package-replaced broadcast.
 */
package live.telas.app

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * The update: procurar, instalar, the installer's result and the notice after it; the download runs
 * first, as the install needs it.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AtualizadorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val p = Pagina()

    /** procurar, once no earlier check is running; returns the page's notices and the reply. */
    private fun procura(codigo: Int, apk: Int): List<JSONObject> {
        Pasta.json = """{"codigo":$codigo,"versao":"1.0.$codigo"}"""
        Pasta.apk = Pasta.apk(apk)
        // procurando is private, so it is read by reflection. Waiting for it to be false first
        // keeps a check that is still running from mixing its requests and notices into this call.
        val procurando = Atualizador::class.java.getDeclaredField("procurando").apply { isAccessible = true }
        Pagina.ate { procurando.get(Atualizador) == false }
        // Cleared here so that pedidos afterwards lists only what this procurar fetched.
        Pasta.pedidos.clear()
        val r = p.manda("""{"tipo":"procurar","id":14}""")
        // The wait ends only once the reply with id 14 has come and the check has finished, so
        // notices sent after the reply are in r as well.
        Pagina.ate { r.any { it.endsWith("\"id\":14}") } && procurando.get(Atualizador) == false }
        return r.map { JSONObject(it) }
    }

    /**
     * Only messages with an "e" object carry a phase; all other replies are dropped.
     */
    private fun fases(r: List<JSONObject>) = r.mapNotNull { it.optJSONObject("e")?.getString("fase") }

    @Test
    fun a_procurarBaixaEConfereAVersao() {
        procura(5, 5)
        // The assertion holds that an offer of code 5 leads only to the json request, with no APK
        // fetched.
        assertEquals(listOf("/baixar/android.json"), Pasta.pedidos)
        val instalada = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // With the installed code raised to 6, an offer of 6 is equal rather than newer, so again
        // only the json is asked for.
        instalada.longVersionCode = 6
        procura(6, 6)
        assertEquals(listOf("/baixar/android.json"), Pasta.pedidos)
        instalada.longVersionCode = 5

        // The json promises code 6 but the APK served is built with code 7, so the download ends
        // in "erro".
        assertEquals("erro", fases(procura(6, 7)).last())

        val r = procura(7, 7)
        // distinct folds the repeated progress notices into their two phases.
        assertEquals(listOf("baixando", "pronta"), fases(r).distinct())
        assertEquals("""{"fase":"pronta","versao":"1.0.7"}""", p.pede("""{"tipo":"atualizacao","id":2}""").getJSONObject("e").toString())
    }

    /**
     * Done once the app starts an activity with the INSTALAR action.
     */
    private fun instalou() = Pagina.ate {
        shadowOf(app).nextStartedActivity?.action == Atualizador.INSTALAR
    }

    @Test
    fun b_instalarComESemAPermissao() {
        // When this test runs alone, version 7 is made ready first.
        if (Atualizador.estado?.getString("fase") != "pronta") procura(7, 7)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        p.manda("""{"tipo":"instalar","id":15}""")
        instalou()

        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        p.manda("""{"tipo":"instalar","id":15}""")
        // Without permission to install unknown apps, a dialog appears first, and its positive
        // button leads to the unknown-sources settings screen for this package.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Pagina.roda()
        val ajuste = shadowOf(p.atividade).peekNextStartedActivityForResult().intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:live.telas.app", ajuste.action to ajuste.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Settings comes back with RESULT_CANCELED, yet the permission now holds, so the install
        // still starts.
        p.responde(Activity.RESULT_CANCELED)
        instalou()
    }

    @Test
    fun c_resultadoDaInstalacao() {
        // Delivers an INSTALAR intent carrying the status to the running activity, the way the
        // installer's callback arrives.
        fun resultado(status: Int, extra: Intent.() -> Unit = {}) {
            p.tela.newIntent(Intent(Atualizador.INSTALAR).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))
            Pagina.roda()
        }
        resultado(PackageInstaller.STATUS_SUCCESS)
        // Success shows no toast and opens nothing.
        assertNull(ShadowToast.getLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        val confirmar = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.Confirmar")
        shadowOf(app.packageManager).addActivityIfNotPresent(confirmar)
        // For a pending user action, the intent in EXTRA_INTENT is started when it points to the
        // registered installer component, but not when it points to MainActivity.
        resultado(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent().setComponent(confirmar)) }
        assertEquals(confirmar, shadowOf(app).nextStartedActivity.component)
        resultado(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent(app, MainActivity::class.java)) }
        assertNull(shadowOf(app).nextStartedActivity)

        resultado(PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sem espaço") }
        // A failure toast ends with the installer's status message in parentheses.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Não deu pra atualizar o Telas (sem espaço)."))
    }

    @Test
    fun d_depoisDaAtualizacaoAbreOuAvisa() {
        val avisos = app.getSystemService(NotificationManager::class.java)
        val atualizou = Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName)
        ShadowSettings.setCanDrawOverlays(true)
        app.sendBroadcast(atualizou)
        Pagina.roda()
        // With overlay permission, the broadcast reopens MainActivity; without it, the app posts
        // an AVISO notification instead.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        ShadowSettings.setCanDrawOverlays(false)
        app.sendBroadcast(atualizou)
        Pagina.roda()
        assertEquals("O Telas foi atualizado", shadowOf(avisos).getNotification(Atualizou.AVISO).extras.getString("android.title"))
        assertNull(shadowOf(app).nextStartedActivity)
        // Bringing the activity back to the front cancels that notification.
        p.tela.pause().stop().start()
        assertNull(shadowOf(avisos).getNotification(Atualizou.AVISO))
    }
}
