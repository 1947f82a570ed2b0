package live.telas.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import io.livekit.android.ConnectOptions
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import livekit.org.webrtc.RtpParameters
import org.json.JSONArray
import org.json.JSONObject

// Transmissão da tela do celular (e, se pedido, do som do aparelho) para uma
// sala do LiveKit.
object Transmissao {
    // Id da notificação do foreground service da captura.
    private const val NOTIFICACAO = 7
    private const val CANAL = "live"

    // Ação do botão "Parar" da notificação.
    const val PARAR = "live.telas.app.PARAR"
    const val TROCAR = "live.telas.app.TROCAR"

    // Permissão do MediaProjection; o próximo iniciar() a gasta.
    var permissao: Intent? = null
    private var erro: String? = null
    var inicio = 0L
        private set

    private var sala: Room? = null
    private var ouvinte: Job? = null
    private var config = JSONObject()

    private val escopo = MainScope()

    // Som do aparelho: vai numa faixa de áudio separada, alimentada pela
    // captura do som do sistema. Só Android 10+.
    private var querSom = false
    private var faixaSom: io.livekit.android.room.track.LocalAudioTrack? = null
    private var capturaSom: io.livekit.android.audio.ScreenAudioCapturer? = null
    private var semSom: String? = null // null (tem som | nunca foi pedido) | android | permissao | falha

    // Cada pedido de captura marca sua vez: só a queda da captura mais
    // recente, na sala atual, derruba a live.
    private var vez = 0

    // Liga a captura da tela; se ela cair depois e ainda for a vez dela, a
    // live para.
    private suspend fun capturar(app: Context, room: Room, dados: Intent): Boolean {
        // Each call takes a new turn number. An older capture that stops later, such as one
        // replaced by trocar(), finds vez changed and leaves the live running.
        val minha = ++vez
        val params = io.livekit.android.room.track.screencapture.ScreenCaptureParams(dados, NOTIFICACAO, notificacao(app)) {
            // The stop callback re-checks on the main scope. By then the room may have been
            // stopped or swapped, and only the current room with the latest capture may call
            // parar().
            escopo.launch {
                if (sala === room && vez == minha) {
                    parar()
                }
            }
        }
        return room.localParticipant.setScreenShareEnabled(true, params)
    }

    suspend fun iniciar(ctx: Context, p: JSONObject): JSONObject {
        val dados = permissao
            ?: return JSONObject().put("erro", "O Android não deu a permissão de capturar a tela.")
        // The permission is spent here, before anything can fail. A failed start needs a fresh
        // permission.
        permissao = null
        // Tears down any previous live first, so only one room is ever held in sala.
        parar()
        erro = null
        val app = ctx.applicationContext
        querSom = p.optBoolean("som")
        semSom = null

        // O LiveKit não mexe no áudio do aparelho.
        val handler: io.livekit.android.audio.AudioHandler =
            io.livekit.android.audio.NoAudioHandler()
        // Microfone sem cancelador de eco nem supressor de ruído por hardware.
        val options = io.livekit.android.LiveKitOverrides(
            audioOptions = io.livekit.android.AudioOptions(
                null,
                handler,
                null,
                {
                    it.setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
                        .setUseHardwareAcousticEchoCanceler(false)
                        .setUseHardwareNoiseSuppressor(false)
                },
                true,
                null,
                true,
            ),
        )
        val room = io.livekit.android.LiveKit.create(app, overrides = options)
        // sala is set before connecting, because the event listener and the capture callback
        // compare against it.
        sala = room

        // A resolução sai da medida real da tela, mantendo a proporção dela.
        val medidas = android.util.DisplayMetrics()
        app.getSystemService(android.view.WindowManager::class.java)
            .defaultDisplay.getRealMetrics(medidas)
        val menor = kotlin.math.min(medidas.widthPixels, medidas.heightPixels)
        val maior = kotlin.math.max(medidas.widthPixels, medidas.heightPixels)
        // Altura pedida, no máximo o lado menor da tela; os dois lados ficam pares.
        val altura = kotlin.math.min(p.optInt("altura", 720), menor) and 1.inv()
        // For a 1080x2400 screen with altura 720: 2400*720/1080 = 1600. The product is taken as
        // Long so large screens cannot overflow Int.
        val largura = ((maior.toLong() * altura) / menor).toInt() and 1.inv()
        val fps = p.optInt("fps", 30)
        // The value comes in kbps. The default 3000 becomes 3,000,000 bps.
        val bps = p.optInt("kbps", 3000) * 1000
        config = JSONObject().put("w", largura).put("h", altura).put("fps", fps).put("bps", bps)

        room.setScreenShareTrackCaptureDefaults(
            io.livekit.android.room.track.LocalVideoTrackOptions(
                isScreencast = true,
                position = null,
                captureParams = io.livekit.android.room.track.VideoCaptureParameter(largura, altura, fps),
            ),
        )
        // Simulcast da tela: a camada cheia + uma camadinha de 5 fps para
        // quando o caminho aperta.
        room.setScreenShareTrackPublishDefaults(
            io.livekit.android.room.participant.VideoTrackPublishDefaults(
                videoEncoding = io.livekit.android.room.track.VideoEncoding(maxBitrate = bps, maxFps = fps),
                videoCodec = "vp8",
                screenShareSimulcastLayers = listOf(
                    io.livekit.android.room.track.CustomVideoPreset(
                        io.livekit.android.room.track.VideoCaptureParameter(320, 180, 5),
                        io.livekit.android.room.track.VideoEncoding(100_000, 5),
                    ),
                ),
                degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE,
            ),
        )

        // Se esta sala cair enquanto ainda é a atual, a live para e guarda o
        // motivo.
        ouvinte = escopo.launch {
            room.events.collect { evento ->
                if (evento is io.livekit.android.events.RoomEvent.Disconnected && sala === room) {
                    erro = "A live do celular caiu (${evento.reason})."
                    parar()
                }
            }
        }
        try {
            // autoSubscribe is off, so the phone only publishes and receives no remote tracks.
            room.connect(p.getString("url"), p.getString("token"), ConnectOptions(autoSubscribe = false))

            if (!capturar(app, room, dados)) {
                parar()
                return JSONObject().put("erro", "Não deu pra abrir a captura da tela.")
            }
            inicio = System.currentTimeMillis()
            // Sound is turned on only after the screen capture exists, since the audio is taken
            // from that track.
            if (querSom) ligarSom(app, room)
            Bolha.mostrar(app)
            // "som" is true only if the audio track was published. "semSom" appears only when
            // sound was asked for and failed.
            return JSONObject().put("ok", true).put("som", faixaSom != null).apply { semSom?.let { put("semSom", it) } }
        } catch (e: Exception) {
            // Desfaz tudo o que já foi montado.
            parar()
            // Falls back to the exception class name when there is no message.
            return JSONObject().put("erro", "Não deu pra abrir a live: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    // Publica o som do aparelho numa faixa à parte, tirado da captura da tela.
    // Se não der, semSom diz por quê.
    private suspend fun ligarSom(app: Context, room: Room) {
        // Releases any earlier sound track and capturer so two never feed at once.
        desligarSom(room)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            semSom = "android"
            return
        }
        if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            semSom = "permissao"
            return
        }
        // Without a published screen-share track there is nothing to pull system audio from.
        val faixa = room.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)?.track
        if (faixa == null) {
            semSom = "falha"
            return
        }
        var capturer: io.livekit.android.audio.ScreenAudioCapturer? = null
        var novo: io.livekit.android.room.track.LocalAudioTrack? = null
        try {
            capturer = io.livekit.android.audio.ScreenAudioCapturer.createFromScreenShareTrack(faixa)
                ?: run { semSom = "falha"; return }
            novo = room.localParticipant.createAudioTrack(
                "som-do-celular",
                io.livekit.android.room.track.LocalAudioTrackOptions(false, false, false, false, false),
            ).also { it.setAudioBufferCallback(SoDaTela(capturer)) }
            val publicada = room.localParticipant.publishAudioTrack(
                novo,
                io.livekit.android.room.participant.AudioTrackPublishOptions(
                    audioBitrate = 96000,
                    dtx = false,
                    source = Track.Source.SCREEN_SHARE_AUDIO,
                ),
            )
            // On a failed publish nothing is kept. faixaSom and capturaSom stay null.
            if (!publicada) {
                // Solta a faixa e a captura que não foram ao ar.
                novo.dispose()
                capturer.releaseAudioResources()
                semSom = "falha"
                return
            }
            capturaSom = capturer
            faixaSom = novo
            semSom = null
        } catch (e: Exception) {
            // Solta o que já tinha sido criado antes da falha.
            novo?.dispose()
            capturer?.releaseAudioResources()
            semSom = "falha"
        }
    }

    // Tira a faixa de som do ar e solta a captura do som; falhas aqui são
    // ignoradas.
    private suspend fun desligarSom(room: Room?) {
        // The fields are cleared before the suspending calls, so a second call does not release
        // the same objects twice.
        val faixa = faixaSom
        faixaSom = null
        val captura = capturaSom
        capturaSom = null
        if (faixa != null) runCatching { room?.localParticipant?.unpublishTrack(faixa) }
        runCatching { captura?.releaseAudioResources() }
    }

    // Zera o buffer do microfone e deixa a captura do sistema pôr nele o som
    // da tela.
    private class SoDaTela(
        private val captura: io.livekit.android.audio.ScreenAudioCapturer,
    ) : io.livekit.android.audio.AudioBufferCallback {
        override fun onBuffer(
            buffer: java.nio.ByteBuffer,
            bytesPorAmostra: Int,
            canais: Int,
            taxa: Int,
            quadros: Int,
            captureNs: Long,
        ): Long {
            val total = buffer.capacity()
            // The bytes are zeroed by absolute index across the full capacity, leaving position
            // and limit untouched. No microphone samples reach the track.
            for (i in 0 until total) buffer.put(i, 0)
            return captura.onBuffer(buffer, bytesPorAmostra, canais, taxa, quadros, captureNs)
        }
    }

    // Troca a captura da tela por uma nova permissão, na mesma sala.
    suspend fun trocar(ctx: Context, dados: Intent) {
        val room = sala ?: return
        // A new turn before the old capture stops, so its stop callback leaves the live running.
        vez++
        // A failure to stop the old capture is ignored so the swap still goes ahead.
        runCatching { room.localParticipant.setScreenShareEnabled(false) }
        if (sala !== room) return // a live parou nesse meio-tempo
        val ok = runCatching { capturar(ctx.applicationContext, room, dados) }.getOrDefault(false)
        if (!ok) {
            erro = "Não deu pra trocar o que aparece na live."
            parar()
            return
        }
        // O som vinha da captura antiga: liga de novo em cima da nova.
        if (sala === room && querSom) ligarSom(ctx.applicationContext, room)
    }

    /**
     * Returns 0 when there is no live.
     */
    fun pessoas(): Int = sala?.remoteParticipants?.size ?: 0

    /**
     * The bubble is hidden even when no room is active.
     */
    fun parar() {
        Bolha.esconder()
        val room = sala ?: return
        // sala is cleared first, so the listener and capture callbacks stop treating this room as
        // current.
        sala = null
        ouvinte?.cancel()
        // Teardown runs asynchronously on the main scope, in this order: sound, screen share,
        // disconnect, release. parar() returns before it finishes.
        escopo.launch {
            desligarSom(room)
            runCatching { room.localParticipant.setScreenShareEnabled(false) }
            room.disconnect()
            room.release()
        }
    }

    suspend fun estado(): JSONObject {
        // "erro" stays set until the next iniciar(), so it is still reported after the live has
        // stopped.
        val j = JSONObject().put("ativo", sala != null).put("config", config).put("pessoas", pessoas())
        erro?.let { j.put("erro", it) }
        j.put("som", faixaSom != null).apply { semSom?.let { put("semSom", it) } }
        // Bytes já mandados pela faixa de som.
        faixaSom?.getRTCStats()?.getStatsMap()?.values
            ?.firstOrNull { it.type == "outbound-rtp" }
            ?.let { j.put("somBytes", it.members["bytesSent"]) }
        val faixa = sala?.localParticipant
            ?.getTrackPublication(Track.Source.SCREEN_SHARE)?.track
            ?: return j
        val camadas = JSONArray()
        // Da faixa da tela: o que sai (outbound-rtp) e o que vem da captura
        // (media-source).
        faixa.getRTCStats()?.getStatsMap()?.values
            ?.filter { it.type == "outbound-rtp" || it.type == "media-source" }
            ?.forEach { camada ->
                val m = camada.members
                camadas.put(
                    JSONObject()
                        .put("t", camada.type)
                        .put("rid", m["rid"])
                        .put("fps", m["framesPerSecond"])
                        .put("w", m["frameWidth"] ?: m["width"])
                        .put("h", m["frameHeight"] ?: m["height"])
                        .put("q", m["framesSent"] ?: m["frames"])
                        .put("enc", m["encoderImplementation"])
                        .put("lim", m["qualityLimitationReason"])
                        .put("alvo", m["targetBitrate"]),
                )
            }
        return j.put("sai", camadas)
    }

    private fun notificacao(app: Context): Notification {
        val mgr = app.getSystemService(NotificationManager::class.java)
        // Creating the channel on every call is harmless, because an existing channel keeps its
        // settings.
        mgr.createNotificationChannel(
            NotificationChannel(CANAL, "Live", NotificationManager.IMPORTANCE_LOW),
        )
        // The different request codes (0 and 1) keep the two PendingIntents separate.
        val abrir = PendingIntent.getActivity(
            app, 0,
            Intent(app, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val parar = PendingIntent.getActivity(
            app, 1,
            Intent(app, MainActivity::class.java).setAction(PARAR),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(app, CANAL)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setContentTitle("Transmitindo a sua tela")
            .setContentText("Quem está na sala vê o que aparece no celular.")
            .setContentIntent(abrir)
            .addAction(Notification.Action.Builder(null, "Parar", parar).build())
            .setOngoing(true)
            .build()
    }
}
