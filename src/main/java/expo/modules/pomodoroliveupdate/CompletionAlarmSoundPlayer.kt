/*
 * Plays a completion sound three times, with 1.2-second gaps, on a dedicated HandlerThread. Each
 * start and close increments an AtomicLong generation. Posted work and MediaPlayer callbacks
 * compare the revision they captured against it, and do nothing once superseded. The player and
 * focus request are released or abandoned after the last play or an error, before each new start
 * and on close. close also quits the thread, so an instance cannot be reused afterwards.
 */
package expo.modules.pomodoroliveupdate

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.atomic.AtomicLong

/**
 * Total plays, including the first.
 */
private const val SOUND_PLAY_COUNT = 3
private const val SOUND_REPEAT_DELAY_MS = 1200L

internal class CompletionAlarmSoundPlayer(private val context: Context) {
    /**
     * Started on construction and quit only by close.
     */
    private val thread = HandlerThread("PomodoroAlarmSound").apply { start() }
    private val handler = Handler(thread.looper)
    private val generation = AtomicLong()
    /**
     * Written by close on the caller's thread and read on the sound thread, hence volatile.
     */
    @Volatile
    private var closed = false
    private var mediaPlayer: MediaPlayer? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Focus changes are ignored, so losing focus neither pauses nor stops the player.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { }

    fun start(soundName: String) {
        if (closed) return

        val revision = generation.incrementAndGet()
        // A restart supersedes any callback still waiting on the sound thread.
        handler.removeCallbacksAndMessages(null)
        // Cleanup runs before the revision check, so even a superseded post releases whatever the
        // previous start left behind.
        handler.post {
            releasePlayer()
            abandonAudioFocus()
            if (!isCurrent(revision)) return@post
            prepareSound(soundName, revision)
        }
    }

    /**
     * Repeated calls are no-ops. Nested finally blocks ensure the thread quits even if release or
     * abandon throws.
     */
    fun close() {
        if (closed) return
        closed = true
        generation.incrementAndGet()
        handler.removeCallbacksAndMessages(null)
        handler.post {
            try {
                releasePlayer()
            } finally {
                try {
                    abandonAudioFocus()
                } finally {
                    thread.quitSafely()
                }
            }
        }
    }

    private fun isCurrent(revision: Long): Boolean = !closed && generation.get() == revision

    /**
     * Audio focus is requested before the player is built. Example: "bell-chime.mp3" becomes
     * "bellchime" and is looked up in res/raw. If it is absent, the default alarm URI is used,
     * then the default notification URI.
     */
    private fun prepareSound(soundName: String, revision: Long) {
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build()
        try {
            requestAudioFocus(audioAttributes)

            val resourceName = soundName
                .substringBeforeLast('.')
                .replace(Regex("[^a-zA-Z0-9_]"), "")
            val resId = context.resources.getIdentifier(resourceName, "raw", context.packageName)
            val soundUri = if (resId != 0) {
                Uri.parse("android.resource://${context.packageName}/$resId")
            } else {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }
            if (!isCurrent(revision)) return

            var completions = 0
            // Assigning mediaPlayer before preparation lets releasePlayer free the player even
            // while prepareAsync is pending.
            val preparedPlayer = MediaPlayer().also { mediaPlayer = it }
            preparedPlayer.setAudioAttributes(audioAttributes)
            preparedPlayer.setDataSource(context, soundUri)
            preparedPlayer.isLooping = false
            // The identity check ignores callbacks from a player that was already released or
            // replaced.
            preparedPlayer.setOnPreparedListener { prepared ->
                if (!isCurrent(revision) || mediaPlayer !== prepared) return@setOnPreparedListener
                try {
                    prepared.start()
                } catch (_: IllegalStateException) {
                    releasePlayer()
                    abandonAudioFocus()
                }
            }
            // Returning true marks the error handled, so the completion listener is not invoked
            // for it.
            preparedPlayer.setOnErrorListener { failedPlayer, _, _ ->
                if (mediaPlayer === failedPlayer) {
                    releasePlayer()
                    abandonAudioFocus()
                }
                true
            }
            // completions is local to this prepareSound call. After the first and second finishes
            // (1, 2), replay follows in 1200 ms. At 3, the player is released and focus abandoned.
            preparedPlayer.setOnCompletionListener { completed ->
                if (!isCurrent(revision) || mediaPlayer !== completed) return@setOnCompletionListener
                completions += 1
                if (completions < SOUND_PLAY_COUNT) {
                    handler.postDelayed({
                        if (isCurrent(revision) && mediaPlayer === completed) {
                            try {
                                completed.seekTo(0)
                                completed.start()
                            } catch (_: IllegalStateException) {
                            }
                        }
                    }, SOUND_REPEAT_DELAY_MS)
                } else {
                    releasePlayer()
                    abandonAudioFocus()
                }
            }
            preparedPlayer.prepareAsync()
        } catch (_: Exception) {
            releasePlayer()
            abandonAudioFocus()
        }
    }

    /**
     * On Android O and later the request is kept, so abandonAudioFocus can hand back the same
     * object.
     */
    private fun requestAudioFocus(audioAttributes: AudioAttributes) {
        val manager = context.getSystemService(AudioManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(focusListener, handler)
                .build()
            audioFocusRequest = request
            manager.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            manager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_ALARM,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE,
            )
        }
    }

    /**
     * On O and later focus is abandoned only if a request was stored. The field is cleared in both
     * branches.
     */
    private fun abandonAudioFocus() {
        val manager = context.getSystemService(AudioManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { manager.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            manager.abandonAudioFocus(focusListener)
        }
        audioFocusRequest = null
    }

    /**
     * Clearing the field before release makes pending callbacks fail their identity checks.
     */
    private fun releasePlayer() {
        val player = mediaPlayer
        mediaPlayer = null
        player?.release()
    }
}
