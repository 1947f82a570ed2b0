package live.telas.app

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.media.AudioManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupMenu

// Botão da live por cima dos outros apps: aparece enquanto a live está no ar
// e o Telas não está na frente. Tocando nele: volume, trocar o que aparece e
// parar a live.
object Bolha {
    // O app enquanto a live está no ar; null sem live.
    private var app: Context? = null
    private var naFrente = false
    private var botao: View? = null

    fun mostrar(app: Context) {
        this.app = app.applicationContext
        atualizar()
    }

    fun esconder() {
        app = null
        atualizar()
    }

    fun telasNaFrente(sim: Boolean) {
        naFrente = sim
        atualizar()
    }

    // Põe ou tira o botão conforme a live, o Telas na frente e a permissão de sobrepor.
    private fun atualizar() {
        val c = app
        if (c != null && !naFrente && Settings.canDrawOverlays(c)) {
            if (botao == null) botao = criar(c)
        } else {
            botao?.let { it.context.getSystemService(WindowManager::class.java).removeView(it) }
            botao = null
        }
    }

    private fun criar(c: Context): View {
        val lado = (56 * c.resources.displayMetrics.density).toInt()
        val b = ImageView(c).apply {
            setImageResource(R.drawable.ic_logo)
            contentDescription = "Live do Telas"
            setOnClickListener { opcoes(c, it) }
        }
        val p = WindowManager.LayoutParams(lado, lado,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP or Gravity.END; y = lado * 2 }
        c.getSystemService(WindowManager::class.java).addView(b, p)
        return b
    }

    private fun opcoes(c: Context, ancora: View) {
        val m = PopupMenu(c, ancora)
        m.menu.add(0, 1, 0, "Volume").setOnMenuItemClickListener {
            // O controle de volume do próprio Android.
            c.getSystemService(AudioManager::class.java)
                .adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
            true
        }
        m.menu.add(0, 2, 0, "Trocar o que aparece").setOnMenuItemClickListener {
            // A MainActivity pede a nova captura.
            c.startActivity(Intent(c, MainActivity::class.java).setAction(Transmissao.TROCAR)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }
        m.menu.add(0, 3, 0, "Parar a live").setOnMenuItemClickListener { Transmissao.parar(); true }
        m.show()
    }
}
