/*
 * Tests the floating button against the window manager shadow, borrowing TransmissaoTest's setup,
 * teardown and noAr to put a live on the air. janelas keeps only overlay windows, so its size is
 * the number of buttons shown. The button should appear only after the activity stops, and only
 * while overlay permission holds.
 */
package live.telas.app

import android.view.WindowManager
import android.widget.PopupMenu
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class BolhaTest {
    private val live = TransmissaoTest()
    /**
     * A getter, so each read sees the windows attached at that moment.
     */
    private val janelas get() = Shadow.extract<ShadowWindowManagerImpl>(RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    @Before
    fun abre() = live.abre()

    @After
    fun fecha() = live.fecha()

    @Test
    fun foraDoTelasOBotaoApareceEParaALive() {
        live.noAr()
        // While Telas is in front, no button is shown even with the live on.
        assertTrue(janelas.isEmpty())
        live.p.tela.pause().stop()
        val botao = janelas.single()
        botao.performClick()
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf("Volume", "Trocar o que aparece", "Parar a live"), (0 until menu.menu.size()).map { menu.menu.getItem(it).title.toString() })
        // Item id 3 is "Parar a live"; after it runs, the button is gone and estado reports the
        // live inactive.
        menu.menu.performIdentifierAction(3, 0)
        Pagina.roda()
        assertTrue(janelas.isEmpty())
        live.p.tela.start()
        assertFalse(live.estado().getBoolean("ativo"))
    }

    @Test
    fun semPermissaoDeSobreporNaoHaBotao() {
        live.noAr()
        ShadowSettings.setCanDrawOverlays(false)
        live.p.tela.pause().stop()
        // With the permission taken away before the stop, no button is added.
        assertTrue(janelas.isEmpty())
        ShadowSettings.setCanDrawOverlays(true)
        live.p.tela.start()
        // Granting it again does not add a button, because Telas is back in front.
        assertTrue(janelas.isEmpty())
    }
}
