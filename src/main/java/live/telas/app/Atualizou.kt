package live.telas.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings

// Acorda quando o Telas é substituído por uma versão nova. Tenta abrir a tela
// direto; se não der, mostra uma notificação que abre o app ao tocar.
class Atualizou : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Any other action that reaches this receiver is ignored.
        if (i.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val abrir = Intent(c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Só tenta abrir direto com a permissão de sobrepor outros apps.
        val permitido = Settings.canDrawOverlays(c)
        // Starting an activity from the background can throw. runCatching turns that into the
        // notification fallback.
        val abriu = permitido && runCatching { c.startActivity(abrir) }.isSuccess
        if (abriu) return
        val nm = c.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists keeps its settings, so calling this on every
        // update is fine.
        nm.createNotificationChannel(NotificationChannel(CANAL, "Atualização",
                NotificationManager.IMPORTANCE_HIGH))
        // Não abriu direto: avisa com uma notificação.
        val toque = PendingIntent.getActivity(c, 4, abrir, PendingIntent.FLAG_IMMUTABLE)
        nm.notify(AVISO,
            Notification.Builder(c, CANAL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("O Telas foi atualizado")
                .setContentText("Toque para abrir.")
                .setContentIntent(toque)
                .setAutoCancel(true)
                .build())
    }

    companion object {
        private const val CANAL = "atualizacao"
        /**
         * Fixed id, so a later update replaces this notice instead of stacking a second one.
         */
        const val AVISO = 8
    }
}
