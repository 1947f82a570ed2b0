/*
 * Checks startup: the WebView loads the site, its user agent ends with the app marker and version,
 * JavaScript and DOM storage are on, and the WebView's parent, the theme's window background and
 * the fundo color all share one color value.
 */
package live.telas.app

import android.graphics.drawable.ColorDrawable
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun abreOSiteNoFundoEscuro() {
        val p = Pagina()
        assertEquals("https://site.example/", shadowOf(p.web).lastLoadedUrl)
        assertTrue(p.web.settings.userAgentString.endsWith(" TelasAndroid/1.0.4"))
        assertTrue(p.web.settings.javaScriptEnabled && p.web.settings.domStorageEnabled)
        // The ARGB literal is larger than Int.MAX_VALUE, so Kotlin types it as Long; toInt gives
        // the signed int that getColor returns.
        assertEquals(0xFF05070F.toInt(), ((p.web.parent as View).background as ColorDrawable).color)
        val tema = p.atividade.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
        assertEquals(R.color.fundo, tema.getResourceId(0, 0))
        assertEquals(0xFF05070F.toInt(), p.atividade.getColor(R.color.fundo))
    }
}
