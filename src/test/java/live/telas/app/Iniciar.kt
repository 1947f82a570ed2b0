package live.telas.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts Telas in its host (README: `mvn -B -q test -Dtest=Iniciar`) and says what it opened. */
@RunWith(RobolectricTestRunner::class)
class Iniciar {
    @Test
    fun iniciar() {
        val p = Pagina()
        println("Telas aberto: ${p.atividade.javaClass.name} mostra ${shadowOf(p.web).lastLoadedUrl}")
    }
}
