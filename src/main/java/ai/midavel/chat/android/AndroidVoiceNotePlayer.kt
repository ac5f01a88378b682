/*
 * Plays a downloaded voice note by writing its bytes to a cache file and passing that file's path
 * to a MediaPlayer. A mutex makes play calls run one at a time, and each call first stops and
 * frees the earlier player and deletes its file, so only one player and one temp file are tracked.
 * Completion, playback errors and launch exceptions all end in releaseActivePlayer. Failures come
 * back as a non-retryable Failed result instead of being thrown.
 */
package ai.midavel.chat.android

import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.nav.chat.AttachmentExportResult
import ai.midavel.chat.client.shared.nav.chat.DownloadedAttachment
import ai.midavel.chat.client.shared.nav.chat.VoiceNotePlayer
import android.media.MediaPlayer
import androidx.activity.ComponentActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AndroidVoiceNotePlayer(
    private val activity: ComponentActivity,
    private val logger: SanitisingLogger,
) : VoiceNotePlayer {
    /**
     * Held for the whole of play, including the file write, so a second call waits until the first
     * has started playback or failed.
     */
    private val playMutex = Mutex()
    private var activePlayer: MediaPlayer? = null
    private var activeFile: File? = null

    override suspend fun play(attachment: DownloadedAttachment): AttachmentExportResult =
        playMutex.withLock {
            // Non-audio types are rejected before any file is written or player is created.
            if (!isAudioContentType(attachment.contentType)) {
                return@withLock AttachmentExportResult.Failed("Voice note unavailable", isRetryable = false)
            }
            try {
                // Runs before the new file is written, so the previous note's file is deleted and
                // its player released first.
                stopActivePlayer()
                val file = writeVoiceNoteFile(attachment)
                val player = MediaPlayer()
                // Tracked before setDataSource so that, if prepare or start throws, the catch
                // block can release this player and delete its file.
                activePlayer = player
                activeFile = file
                player.setOnCompletionListener { releaseActivePlayer() }
                player.setOnErrorListener { _, _, _ ->
                    logger.warn(
                        "android voice note playback failed",
                        listOf(LogField.Safe("event", "android_voice_note_playback_failed")),
                    )
                    releaseActivePlayer()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                player.setDataSource(file.absolutePath)
                player.prepare()
                player.start()
                logger.info(
                    "android voice note playback started",
                    listOf(LogField.Safe("event", "android_voice_note_playback_started")),
                )
                AttachmentExportResult.Completed
            } catch (cause: Throwable) {
                releaseActivePlayer()
                logger.warn(
                    "android voice note playback launch failed",
                    listOf(
                        LogField.Safe("event", "android_voice_note_playback_launch_failed"),
                        LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                    ),
                )
                AttachmentExportResult.Failed("Voice-note playback failed", isRetryable = false)
            }
        }

    /**
     * The millisecond timestamp plus an extension from audioExtensionFor names the file, and the
     * directory is created if absent.
     */
    private suspend fun writeVoiceNoteFile(attachment: DownloadedAttachment): File =
        withContext(Dispatchers.IO) {
            val directory = File(activity.cacheDir, "voice-note-playback").apply { mkdirs() }
            val file = File(
                directory,
                "midavel-voice-note-${System.currentTimeMillis()}${audioExtensionFor(attachment.contentType)}",
            )
            file.writeBytes(attachment.bytes)
            file
        }

    private fun stopActivePlayer() {
        activePlayer?.let { player ->
            runCatching { if (player.isPlaying) player.stop() }
            runCatching { player.release() }
        }
        activePlayer = null
        activeFile?.delete()
        activeFile = null
    }

    private fun releaseActivePlayer() {
        // Unlike stopActivePlayer, this skips stop and only releases the player, then deletes the
        // file.
        activePlayer?.let { player -> runCatching { player.release() } }
        activePlayer = null
        activeFile?.delete()
        activeFile = null
    }
}
