/*
 * Runs a foreground location service that records a GPS track into a session folder passed in the
 * start intent. On AZIONE_AVVIA it reloads any saved track and audio notes from that folder, shows
 * an ongoing notification and requests high-accuracy fixes on the main looper. Each fix goes
 * through registraPunto, an auto-pause state machine driven by speed that holds undecided points
 * in a buffer. After each fix it rewrites the pause state file and the GPX built from the track
 * and notes, and it refreshes the notification. AZIONE_FERMA removes the updates and stops the
 * service.
 */
package com.nortatro.rbrecorder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.File

class RecorderService : Service() {

    companion object {
        const val AZIONE_AVVIA      = "com.nortatro.rbrecorder.AVVIA_SERVIZIO"
        const val AZIONE_FERMA      = "com.nortatro.rbrecorder.FERMA_SERVIZIO"
        /**
         * Absolute path of the session folder; without it, registraPunto drops every fix.
         */
        const val EXTRA_CARTELLA_SESSIONE = "com.nortatro.rbrecorder.CARTELLA_SESSIONE"

        private const val ID_NOTIFICA = 1001
        private const val ID_CANALE   = "rb_recorder_tracking"
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Non-null only while updates are registered; avviaGps checks it so that a repeated start does
     * not register a second callback.
     */
    private var locationCallback: LocationCallback? = null

    private var cartellaSessione: File? = null

    /**
     * True once a stop is confirmed; while true, fixes stay out of puntiTraccia until a restart is
     * confirmed.
     */
    private var pausaAutomatica = false
    /**
     * Time of the first slow fix in the current candidate stop, or null when no candidate is open.
     */
    private var inizioPossibileSosta: Long? = null
    /**
     * Counts consecutive fixes above the restart threshold while paused; two of them end the
     * pause.
     */
    private var fixRipartenzaConsecutivi = 0

    /**
     * The gap between the two thresholds gives hysteresis: 0.2 m/s counts as moving while not
     * paused, but does not count toward a restart while paused.
     */
    private val sogliaVelocitaSosta: Float = 0.15f
    /**
     * Measured from the first slow fix: with slow fixes at 0, 2, …, 12 s, the fix at 12 000 ms
     * confirms the stop.
     */
    private val durataConfermaSostaMs: Long = 12_000L
    private val sogliaVelocitaRipartenza: Float = 0.25f

    private val puntiTraccia = mutableListOf<PuntoTraccia>()
    private val noteAudio = mutableListOf<NotaAudio>()
    /**
     * Buffers points whose fate is undecided: slow fixes of a candidate stop, or fast fixes while
     * paused.
     */
    private val puntiPossibileSosta = mutableListOf<PuntoTraccia>()

    override fun onCreate() {
        super.onCreate()
        creaCanaleNotifica()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Lists are cleared before reloading, so a failed parse leaves that list empty rather than
        // stale; an unreadable track file is moved aside, not overwritten.
        if (intent?.action == AZIONE_AVVIA) {
            val path = intent.getStringExtra(EXTRA_CARTELLA_SESSIONE)
            // A missing extra leaves the folder null, so the service runs but records nothing.
            cartellaSessione = path?.let { File(it) }

            // ricarica storico dal file salvato
            puntiTraccia.clear()
            noteAudio.clear()
            cartellaSessione?.let { dir ->
                val gpxFile = File(dir, "sessione.gpx")
                if (gpxFile.exists()) {
                    try {
                        puntiTraccia.addAll(parseGpx(gpxFile.readText()))
                    } catch (_: Exception) {
                        // The next fix rewrites sessione.gpx, so the unreadable track is kept aside.
                        gpxFile.renameTo(File(dir, "sessione.gpx.illeggibile"))
                    }
                }
                val jsonFile = File(dir, "sessione_audio_notes.json")
                if (jsonFile.exists()) {
                    try {
                        noteAudio.addAll(parseAudioNotesJson(jsonFile.readText()))
                    } catch (_: Exception) {}
                }
            }
        }

        // Any other action falls through and restarts foreground tracking. START_REDELIVER_INTENT
        // makes the system restart a killed service with the same start intent, so the history is
        // reloaded and recording continues in the same folder.
        if (intent?.action == AZIONE_FERMA) {
            // Nulling the callback lets a later start register updates again.
            locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
            locationCallback = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // Also runs on a repeated AZIONE_AVVIA; avviaGps then returns early, and the running
        // callback writes to the newly set folder.
        avviaInPrimoPiano()
        avviaGps()
        return START_REDELIVER_INTENT
    }

    private fun avviaInPrimoPiano() {
        // Request code 0 with FLAG_UPDATE_CURRENT makes this and the GPS-status notification share
        // one PendingIntent that opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notifica = NotificationCompat.Builder(this, ID_CANALE)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("RB Recorder")
            .setContentText("Registrazione della traccia in corso")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

        // ServiceCompat ignores the type argument on API levels that predate foreground service
        // types.
        ServiceCompat.startForeground(this, ID_NOTIFICA, notifica, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    }

    private fun avviaGps() {
        if (locationCallback != null) return

        // Asks for a fix every 2 s but accepts one as often as every 1 s.
        val richiesta = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2_000L)
            .setMinUpdateIntervalMillis(1_000L)
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only the newest location of a batch is recorded; earlier ones in the same result
                // are dropped.
                val posizione = result.lastLocation ?: return
                registraPunto(posizione)
                aggiornaNotificaGps(posizione)
            }
        }

        // Callbacks run on the main thread, as onStartCommand does, so the lists and flags are
        // touched from one thread only.
        fusedLocationClient.requestLocationUpdates(richiesta, locationCallback!!, Looper.getMainLooper())
    }

    private fun registraPunto(posizione: Location) {
        val dir = cartellaSessione ?: return

        val nuovoPunto = PuntoTraccia(
            latitudine = posizione.latitude,
            longitudine = posizione.longitude,
            precisioneMetri = posizione.accuracy,
            timestamp = posizione.time,
            velocitaMetriSecondo = if (posizione.hasSpeed()) posizione.speed else null
        )

        val velocita = nuovoPunto.velocitaMetriSecondo
        // Fixes without speed never open or close a stop: while paused they are discarded,
        // otherwise they join the buffer if a stop is pending and the track if not.
        if (velocita == null) {
            if (!pausaAutomatica) {
                if (inizioPossibileSosta != null) puntiPossibileSosta.add(nuovoPunto)
                else puntiTraccia.add(nuovoPunto)
            }
        } else {
            if (pausaAutomatica) {
                // Restart example: 0.3 then 0.4 m/s moves both buffered fixes into the track; 0.3
                // then 0.1 resets the counter and empties the buffer. Fixes without speed in
                // between neither count nor reset.
                if (velocita > sogliaVelocitaRipartenza) {
                    fixRipartenzaConsecutivi++
                    puntiPossibileSosta.add(nuovoPunto)
                    if (fixRipartenzaConsecutivi >= 2) {
                        pausaAutomatica = false
                        puntiTraccia.addAll(puntiPossibileSosta)
                        puntiPossibileSosta.clear()
                        fixRipartenzaConsecutivi = 0
                    }
                } else {
                    fixRipartenzaConsecutivi = 0
                    puntiPossibileSosta.clear()
                }
            } else {
                if (velocita < sogliaVelocitaSosta) {
                    puntiPossibileSosta.add(nuovoPunto)
                    if (inizioPossibileSosta == null) inizioPossibileSosta = posizione.time
                    // The elvis fallback is never used, because the line before sets the start
                    // time.
                    if (posizione.time - (inizioPossibileSosta ?: posizione.time) >= durataConfermaSostaMs) {
                        pausaAutomatica = true
                        // A confirmed stop discards its slow fixes, so stationary points never
                        // reach the track.
                        puntiPossibileSosta.clear()
                        inizioPossibileSosta = null
                    }
                } else {
                    // A moving fix before confirmation flushes the buffered slow fixes into the
                    // track, so a brief slowdown keeps its points.
                    if (puntiPossibileSosta.isNotEmpty()) {
                        puntiTraccia.addAll(puntiPossibileSosta)
                        puntiPossibileSosta.clear()
                    }
                    inizioPossibileSosta = null
                    puntiTraccia.add(nuovoPunto)
                }
            }
        }

        // Written on every fix, even when the track did not change.
        salvaStatoPausa()

        // The whole GPX is rebuilt from every point on each fix.
        val gpx = creaGpx(puntiTraccia, noteAudio, "sessione")
        salvaTestoAtomico(File(dir, "sessione.gpx"), gpx)
    }

    private fun salvaStatoPausa() {
        val dir = cartellaSessione ?: return
        salvaTestoAtomico(
            File(dir, "sessione_stato.txt"),
            if (pausaAutomatica) "PAUSA" else "ATTIVA"
        )
    }

    private fun aggiornaNotificaGps(posizione: Location) {
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notifica = NotificationCompat.Builder(this, ID_CANALE)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("RB Recorder")
            .setContentText(String.format("GPS attivo · %.1f m · %d punti", posizione.accuracy, puntiTraccia.size))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

        // Reusing ID_NOTIFICA replaces the foreground notification in place, and setOnlyAlertOnce
        // keeps updates silent.
        getSystemService(NotificationManager::class.java).notify(ID_NOTIFICA, notifica)
    }

    private fun creaCanaleNotifica() {
        // IMPORTANCE_LOW shows the channel without sound; creating a channel that already exists
        // with this ID does not duplicate it.
        val canale = NotificationChannel(
            ID_CANALE,
            "Registrazione traccia",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Mantiene attiva la registrazione GPS di RB Recorder"
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(canale)
    }

    /**
     * Binding is refused; the service is controlled only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
