/*
 * Bridges the composer's suspending attachment request to Android's callback-based Activity Result
 * launchers, and turns each result into bytes plus a content type. A call to pick adds a slot to
 * the queue for its kind and launches the matching picker under the mutex. It then waits, outside
 * the lock, on the slot's deferred. The launcher callback takes the oldest live slot from that
 * same queue and completes it, either by reading the chosen Uri through the content resolver or by
 * PNG-encoding the camera bitmap. Each failure path (launch, user cancel or read) ends in a null
 * result and a log event that carries only the kind and an exception class name.
 */
package ai.midavel.chat.android

import ai.midavel.chat.client.shared.chat.AttachmentPicker
import ai.midavel.chat.client.shared.chat.PickedAttachment
import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.nav.chat.AttachmentKind
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import java.io.ByteArrayOutputStream
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Android adapter for the chat composer's attachment picker, using the Activity Result API:
 *
 * - [AttachmentKind.Photo] -> [ActivityResultContracts.PickVisualMedia].
 * - [AttachmentKind.Document] -> [ActivityResultContracts.GetContent].
 * - [AttachmentKind.Camera] -> [ActivityResultContracts.TakePicturePreview] (returns a
 *   thumbnail [Bitmap]; we encode it as PNG).
 *
 * The composer's `pick(kind)` suspends until the picker result arrives. Each kind keeps a
 * queue of pending calls; a result is handed to the oldest call of that kind that is still
 * waiting, and results for calls that already finished or were cancelled are dropped.
 * A [Mutex] guards the launch path.
 *
 * The launchers are registered at construction time. PII-safe telemetry throughout.
 */
public class AndroidAttachmentPicker(
    private val activity: ComponentActivity,
    private val logger: SanitisingLogger,
) : AttachmentPicker {

    /**
     * Each kind has its own FIFO, so results are matched to calls only within a kind; a Photo
     * result can never complete a pending Camera call.
     */
    private val photoQueue = ArrayDeque<PendingPickSlot>()
    private val documentQueue = ArrayDeque<PendingPickSlot>()
    private val cameraQueue = ArrayDeque<PendingPickSlot>()

    /**
     * Only the enqueue-and-launch step runs under this lock. It is released before awaiting, so
     * several picks can be outstanding at once.
     */
    private val pickMutex = Mutex()

    /**
     * Launchers are registered in the initializer because the Activity Result API requires
     * registration before the activity reaches STARTED; constructing this picker later makes
     * registration throw.
     */
    private val photoLauncher: ActivityResultLauncher<PickVisualMediaRequest> =
        activity.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            completePending(photoQueue, "Photo", uri, "image/*")
        }

    private val documentLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            completePending(documentQueue, "Document", uri, "application/octet-stream")
        }

    private val cameraLauncher: ActivityResultLauncher<Void?> =
        activity.registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
            completeCameraPending(bitmap)
        }

    override suspend fun pick(kind: AttachmentKind): PickedAttachment? {
        // The callback later completes this deferred; the slot is created before the lock is
        // taken.
        val slot = PendingPickSlot(CompletableDeferred())
        val queue = queueFor(kind)
        pickMutex.withLock {
            // The slot is enqueued before launching, so it is already waiting in the queue when
            // the callback runs.
            queue.addLast(slot)
            logger.info(
                "android attachment picker launching",
                listOf(
                    LogField.Safe("event", "android_picker_launched"),
                    LogField.Safe("kind", kind.name),
                ),
            )
            try {
                when (kind) {
                    AttachmentKind.Photo -> photoLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                    AttachmentKind.Document -> documentLauncher.launch("*/*")
                    AttachmentKind.Camera -> cameraLauncher.launch(null)
                }
            } catch (cause: Throwable) {
                // Without this removal, the next result of this kind would be handed to a call
                // that has already returned null.
                queue.remove(slot)
                logger.warn(
                    "android attachment picker launch failed",
                    listOf(
                        LogField.Safe("event", "android_picker_launch_failed"),
                        LogField.Safe("kind", kind.name),
                        LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                    ),
                )
                return null
            }
        }
        // If the coroutine is cancelled while waiting, the finally block marks the slot. For
        // example, Photo calls A then B are queued and A is cancelled; the first photo result pops
        // A, sees it is cancelled, logs the drop and goes on to deliver to B.
        try {
            return slot.deferred.await()
        } finally {
            // Once this call is done, any late result for this slot is dropped.
            slot.cancelled = true
        }
    }

    private fun queueFor(kind: AttachmentKind): ArrayDeque<PendingPickSlot> = when (kind) {
        AttachmentKind.Photo -> photoQueue
        AttachmentKind.Document -> documentQueue
        AttachmentKind.Camera -> cameraQueue
    }

    /** Removes and returns the oldest slot of [queue] that is still waiting, skipping cancelled ones. */
    private fun nextLiveSlot(queue: ArrayDeque<PendingPickSlot>, kindName: String): PendingPickSlot? {
        while (true) {
            // An empty queue means a result arrived with no call waiting, and that result is
            // discarded.
            val candidate = queue.removeFirstOrNull() ?: return null
            if (!candidate.cancelled) {
                return candidate
            }
            logger.info(
                "android attachment picker dropped result for cancelled call",
                listOf(
                    LogField.Safe("event", "android_picker_dropped_cancelled"),
                    LogField.Safe("kind", kindName),
                ),
            )
        }
    }

    private fun completePending(
        queue: ArrayDeque<PendingPickSlot>,
        kindName: String,
        uri: Uri?,
        defaultContentType: String,
    ) {
        // With no live slot the result is ignored, so nothing is read from the Uri.
        val slot = nextLiveSlot(queue, kindName) ?: return
        val deferred = slot.deferred
        // Both contracts report a null Uri when the user backs out without choosing anything.
        if (uri == null) {
            logger.info(
                "android attachment picker cancelled",
                listOf(
                    LogField.Safe("event", "android_picker_cancelled"),
                    LogField.Safe("kind", kindName),
                ),
            )
            deferred.complete(null)
            return
        }
        deferred.completeWith(kindName, uri, defaultContentType)
    }

    private fun completeCameraPending(bitmap: Bitmap?) {
        val slot = nextLiveSlot(cameraQueue, "Camera") ?: return
        val deferred = slot.deferred
        // TakePicturePreview delivers null when no picture was taken.
        if (bitmap == null) {
            logger.info(
                "android attachment picker cancelled",
                listOf(
                    LogField.Safe("event", "android_picker_cancelled"),
                    LogField.Safe("kind", "Camera"),
                ),
            )
            deferred.complete(null)
            return
        }
        try {
            val out = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 has no effect; the output is a full
            // in-memory copy of the thumbnail.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            deferred.complete(PickedAttachment(bytes = out.toByteArray(), contentType = "image/png"))
            logger.info(
                "android attachment picker resolved",
                listOf(
                    LogField.Safe("event", "android_picker_resolved"),
                    LogField.Safe("kind", "Camera"),
                ),
            )
        } catch (cause: Throwable) {
            logger.warn(
                "android attachment picker decode failed",
                listOf(
                    LogField.Safe("event", "android_picker_decode_failed"),
                    LogField.Safe("kind", "Camera"),
                    LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                ),
            )
            // An encoding failure resolves the call with null rather than leaving it waiting
            // forever.
            deferred.complete(null)
        }
    }

    private fun CompletableDeferred<PickedAttachment?>.completeWith(
        kind: String,
        uri: Uri,
        defaultContentType: String,
    ) {
        try {
            val resolver = activity.contentResolver
            val contentType = resolver.getType(uri) ?: defaultContentType
            // A null stream gives an attachment with zero bytes rather than a null result.
            // Otherwise the whole stream is read into memory.
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
            complete(PickedAttachment(bytes = bytes, contentType = contentType))
            logger.info(
                "android attachment picker resolved",
                listOf(
                    LogField.Safe("event", "android_picker_resolved"),
                    LogField.Safe("kind", kind),
                ),
            )
        } catch (cause: Throwable) {
            logger.warn(
                "android attachment picker decode failed",
                listOf(
                    LogField.Safe("event", "android_picker_decode_failed"),
                    LogField.Safe("kind", kind),
                    LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                ),
            )
            // Any exception while querying or reading the Uri resolves the call with null.
            complete(null)
        }
    }

    /**
     * The awaiting call sets cancelled and nextLiveSlot reads it; this flag is the only link
     * between a finished call and a result still in flight.
     */
    private data class PendingPickSlot(
        val deferred: CompletableDeferred<PickedAttachment?>,
        var cancelled: Boolean = false,
    )
}
