/*
 * Tests the page channel: a reply carries back the request's id, while a subframe message, broken
 * JSON or another origin gets no reply at all.
 */
package live.telas.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CanalTest {
    @Test
    fun versaoRespondeComOMesmoId() {
        // single also proves that exactly one message answers the request.
        assertEquals("""{"versao":"1.0.4","id":7}""", Pagina().manda("""{"tipo":"versao","id":7}""").single())
    }

    @Test
    fun subquadroJsonQuebradoEOutraOrigemFicamSemResposta() {
        val p = Pagina()
        assertTrue(p.manda("""{"tipo":"versao","id":1}""", principal = false).isEmpty())
        assertTrue(p.manda("""{"tipo":"versao",""").isEmpty())
        assertTrue(p.manda("""{"tipo":"versao","id":2}""", origem = "https://outro.example").isEmpty())
    }
}
