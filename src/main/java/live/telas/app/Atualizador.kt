package live.telas.app

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Atualiza o Telas SEM a Play Store, baixando o APK do site e instalando pelo
// instalador do próprio Android.
object Atualizador {

    private const val PASTA = "https://atualizacoes.example/baixar/"
    private const val INTERVALO = 6 * 60 * 60 * 1000L   // verifica no máximo a cada 6h

    // Estado atual, pra a tela mostrar o aviso. Fica só na memória enquanto o processo vive.
    var estado: JSONObject? = null
        private set

    // Avisa a tela assim que o estado muda.
    var aoMudar: ((JSONObject) -> Unit)? = null

    // APK já baixado e validado, pronto pra instalar.
    private var arquivo: File? = null

    private var ultima = 0L
    private var procurando = false

    // Acha versão nova e já baixa, validado. agora=true pula o intervalo.
    suspend fun procurar(ctx: Context, agora: Boolean = false) {
        // Returns while a check is running, or once a validated APK is held. Nothing here clears
        // arquivo, so no further checks run in this process after that.
        if (procurando || arquivo != null) return
        // Throttle: without agora, a new check needs at least INTERVALO since the last attempt (6
        // h = 21,600,000 ms).
        if (!agora && System.currentTimeMillis() - ultima < INTERVALO) return
        procurando = true
        // The time is stamped before any network work, so a failed attempt also waits the full
        // interval.
        ultima = System.currentTimeMillis()
        // versao stays empty until the metadata parses. The catch uses that to tell a quiet
        // metadata or network failure from a download failure that must be reported.
        var versao = ""
        try {
            withContext(Dispatchers.IO) {
                val conn = ler(URL("${PASTA}android.json"))
                val meta = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                val codigo = meta.getLong("codigo")
                versao = meta.getString("versao")

                // The version code is in the name, so a cached copy of the same code is reused and
                // every other Telas- file is removed.
                val apk = File(ctx.cacheDir, "Telas-$codigo.apk")
                // Limpa versões velhas baixadas outro dia. No cacheDir mesmo, que o
                // Android apaga sozinho se faltar espaço.
                ctx.cacheDir.listFiles { f -> f.name.startsWith("Telas-") && f != apk }
                    ?.forEach { it.delete() }

                // Já está instalada essa versão, ou uma mais nova? Não há o que baixar.
                val instalada = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                if (codigo <= PackageInfoCompat.getLongVersionCode(instalada)) return@withContext
                // An existing file is checked first, so a complete cached copy skips the download.
                if (!valido(ctx, apk, codigo)) {
                    apk.delete()                     // corrompido ou incompleto
                    baixar(apk, versao)
                    // Checked again after the download: a truncated file or the wrong version is
                    // deleted and reported as an error.
                    if (!valido(ctx, apk, codigo)) {
                        apk.delete()
                        throw IllegalStateException("o arquivo baixado não é a versão $versao")
                    }
                }
                arquivo = apk
                mudar(JSONObject().put("fase", "pronta").put("versao", versao))
            }
        } catch (e: Exception) {
            // Se a versão já tinha nome, avisa o erro. Sem ela, é falha de rede
            // normal e fica quieto (não assusta o usuário à toa).
            if (versao.isNotEmpty())
                mudar(JSONObject().put("fase", "erro").put("versao", versao).put("erro", e.message ?: e.javaClass.simpleName))
        } finally {
            // In finally so an exception never leaves procurando stuck at true.
            procurando = false
        }
    }

    // Abre a conexão e exige resposta 200.
    private fun ler(u: URL): HttpURLConnection =
        (u.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            // Reading responseCode sends the request, so the timeouts must be set before it.
            if (responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("o site respondeu $responseCode")
        }

    // Baixa o APK num .parte e renomeia no fim: nunca deixa um arquivo pela metade
    // parecendo válido.
    private fun baixar(apk: File, versao: String) {
        val conn = ler(URL("${PASTA}Telas.apk?v=$versao"))
        // This is -1 when the server sends no length. pct then stays 0 and no progress is ever
        // posted.
        val total = conn.contentLengthLong
        val parte = File(apk.path + ".parte")
        var anterior = -1
        conn.inputStream.use { entrada ->
            parte.outputStream().use { saida ->
                val buf = ByteArray(64 * 1024)
                var lido = 0L
                var n: Int
                while (entrada.read(buf).also { n = it } >= 0) {
                    saida.write(buf, 0, n)
                    lido += n
                    // lido * 100 is computed as Long, so large files don't overflow before the
                    // division.
                    val pct = if (total > 0) (lido * 100 / total).toInt() else 0
                    // anterior starts at -1, so the first post comes at 4%, then at each 5-point
                    // step above the last one posted, e.g. 4, 9, 14.
                    if (pct >= anterior + 5) {
                        anterior = pct
                        mudar(JSONObject().put("fase", "baixando").put("versao", versao).put("pct", pct))
                    }
                }
            }
        }
        if (!parte.renameTo(apk)) throw IllegalStateException("não deu pra guardar o arquivo")
    }

    // É um .apk de verdade e é a versão prometida? O parse valida formato e
    // código. Uma transferência cortada falha aqui mesmo.
    private fun valido(ctx: Context, f: File, codigo: Long): Boolean {
        if (!f.exists()) return false
        val info = ctx.packageManager.getPackageArchiveInfo(f.path, 0) ?: return false
        return PackageInfoCompat.getLongVersionCode(info) == codigo
    }

    private val principal = Handler(Looper.getMainLooper())
    /**
     * Posted to the main looper, so estado and aoMudar are only touched on the main thread, even
     * when called from IO.
     */
    private fun mudar(e: JSONObject) = principal.post {
        estado = e
        aoMudar?.invoke(e)
    }

    // O usuário confirmou: instala pelo instalador do sistema, sem permissão extra.
    // O trabalho (abrir a sessão, gravar os bytes) roda em IO.
    suspend fun instalar(a: Activity) {
        val apk = arquivo ?: return
        withContext(Dispatchers.IO) {
            val installer = a.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // setRequireUserAction only exists from API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            installer.openSession(installer.createSession(params)).use { sessao ->
                apk.inputStream().use { entrada ->
                    sessao.openWrite("Telas.apk", 0, apk.length()).use { saida ->
                        entrada.copyTo(saida)
                        // Flushes the written bytes to disk before the session is committed.
                        sessao.fsync(saida)
                    }
                }
                // O resultado da instalação volta pra MainActivity com a ação INSTALAR.
                val volta = Intent(a, MainActivity::class.java).setAction(INSTALAR)
                // FLAG_MUTABLE lets the installer add its status extras to the returned intent.
                // Request code 3 keeps it apart from other PendingIntents to MainActivity.
                sessao.commit(PendingIntent.getActivity(a, 3, volta,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender)
            }
        }
    }

    const val INSTALAR = "live.telas.app.INSTALAR"
}
