package ai.midavel.chat.android

import ai.midavel.chat.client.shared.chat.RecordedVoiceNote
import ai.midavel.chat.client.shared.chat.VoiceNoteRecordFailure
import ai.midavel.chat.client.shared.chat.VoiceNoteRecordResult
import ai.midavel.chat.client.shared.chat.VoiceNoteRecorder
import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Android [VoiceNoteRecorder] that launches the system sound recorder
 * (the media-store record-sound intent) and returns the recorded clip.
 *
 * Each [record] call parks a [CompletableDeferred] in a FIFO queue; the
 * activity-result callback, registered at construction time, pops the next
 * live slot and completes it.
 */
class AndroidVoiceNoteRecorder(
  private val activity: ComponentActivity,
  private val logger: SanitisingLogger,
) : VoiceNoteRecorder {

  /**
   * One [record] call waiting on one system-recorder result. `cancelled` is set
   * once the call stops awaiting, so a result still queued for it is dropped.
   */
  private data class PendingRecorderSlot(
    val deferred: CompletableDeferred<VoiceNoteRecordResult>,
    var cancelled: Boolean = false,
  )

  /**
   * Results are matched to calls in launch order: the oldest slot whose call is still awaiting
   * gets the next result.
   */
  private val pendingQueue = ArrayDeque<PendingRecorderSlot>()

  /**
   * Serialises launches: each call holds it only while enqueuing its slot and
   * launching the recorder, not while waiting for the result.
   */
  private val recordMutex = Mutex()

  /** Used to read/decode/probe the result clip off the main thread. */
  private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * Registered at construction time (never inside a coroutine); [record] only
   * ever calls [ActivityResultLauncher.launch].
   */
  private val recorderLauncher: ActivityResultLauncher<Intent> =
    activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      completePending(result)
    }

  override suspend fun record(): VoiceNoteRecordResult {
    val slot = PendingRecorderSlot(deferred = CompletableDeferred())
    recordMutex.withLock {
      // The slot is queued before the launch, so a result that arrives straight away already has a
      // slot to go to.
      pendingQueue.addLast(slot)
      logger.info(message = "android voice note recorder launching", fields = listOf(LogField.Safe("event", "android_voice_note_recorder_launched")))
      try {
        recorderLauncher.launch(Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION))
      } catch (_: ActivityNotFoundException) {
        // Without this removal, the next result would be handed to a call that never launched the
        // recorder.
        pendingQueue.remove(slot)
        logger.warn(message = "android voice note recorder unavailable", fields = listOf(LogField.Safe("event", "android_voice_note_recorder_unavailable")))
        return VoiceNoteRecordResult.Failed(VoiceNoteRecordFailure.Unavailable)
      } catch (cause: Throwable) {
        pendingQueue.remove(slot)
        logger.warn(
          message = "android voice note recorder launch failed",
          fields = listOf(LogField.Safe("event", "android_voice_note_recorder_launch_failed"), LogField.Safe("error_class", cause::class.simpleName ?: "Unknown")),
        )
        // Any launch failure other than a missing recorder is reported as EncodingFailed.
        return VoiceNoteRecordResult.Failed(VoiceNoteRecordFailure.EncodingFailed)
      }
    }
    // Whether the wait ends normally or with an exception, the slot is marked
    // abandoned so a late result is not delivered to it.
    return try {
      slot.deferred.await()
    } finally {
      slot.cancelled = true
    }
  }

  private fun completePending(result: ActivityResult) {
    // With no live slot queued, the result is ignored.
    val slot = nextLiveSlot() ?: return
    val deferred = slot.deferred
    // A non-OK result code and an OK result without a data URI are both treated as a cancel.
    val uri = result.takeIf { it.resultCode == Activity.RESULT_OK }
      ?.data
      ?.data
    if (uri == null) {
      logger.info(message = "android voice note recorder cancelled", fields = listOf(LogField.Safe("event", "android_voice_note_recorder_cancelled")))
      deferred.complete(VoiceNoteRecordResult.Cancelled)
      return
    }
    // Reading the clip and probing its duration run off the main thread.
    ioScope.launch {
      val outcome = try {
        // The whole clip is read into memory. A null stream and a zero-length clip both end as
        // EncodingFailed.
        val bytes = activity.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        if (bytes == null || bytes.isEmpty()) {
          VoiceNoteRecordResult.Failed(VoiceNoteRecordFailure.EncodingFailed)
        } else {
          VoiceNoteRecordResult.Completed(
            RecordedVoiceNote(
              bytes = bytes,
              contentType = audioContentTypeFor(uri),
              durationMs = durationMsFor(uri),
            ),
          )
        }
      } catch (cause: Throwable) {
        logger.warn(
          message = "android voice note recorder read failed",
          fields = listOf(LogField.Safe("event", "android_voice_note_recorder_read_failed"), LogField.Safe("error_class", cause::class.simpleName ?: "Unknown")),
        )
        VoiceNoteRecordResult.Failed(VoiceNoteRecordFailure.EncodingFailed)
      }
      if (outcome is VoiceNoteRecordResult.Completed) {
        logger.info(message = "android voice note recorder resolved", fields = listOf(LogField.Safe("event", "android_voice_note_recorder_resolved")))
      }
      // The slot was popped before this coroutine started. If its call stopped awaiting in the
      // meantime, this outcome reaches no one.
      deferred.complete(outcome)
    }
  }

  /**
   * Pops until it finds a slot whose call is still awaiting its result;
   * slots of abandoned calls are dropped.
   */
  private fun nextLiveSlot(): PendingRecorderSlot? {
    while (true) {
      val slot = pendingQueue.removeFirstOrNull() ?: return null
      if (!slot.cancelled) return slot
      logger.info(message = "android voice note recorder dropped result for cancelled call", fields = listOf(LogField.Safe("event", "android_voice_note_recorder_dropped_cancelled")))
    }
  }

  private fun audioContentTypeFor(uri: Uri): String =
    sanitiseAudioContentType(activity.contentResolver.getType(uri))

  /** Best-effort; returns 0 when the duration cannot be read. */
  private fun durationMsFor(uri: Uri): Long {
    val retriever = MediaMetadataRetriever()
    return try {
      // A URI the retriever cannot open throws here, and that is caught as a 0 duration.
      retriever.setDataSource(activity, uri)
      retriever
        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        ?.toLongOrNull() ?: 0L
    } catch (_: Throwable) {
      0L
    } finally {
      // The retriever is released on every path, including after a failed setDataSource.
      retriever.release()
    }
  }
}
