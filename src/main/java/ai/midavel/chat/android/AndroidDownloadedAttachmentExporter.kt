package ai.midavel.chat.android

import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.nav.chat.AttachmentExportResult
import ai.midavel.chat.client.shared.nav.chat.DownloadedAttachment
import ai.midavel.chat.client.shared.nav.chat.DownloadedAttachmentExporter
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Android implementation of [DownloadedAttachmentExporter].
 *
 * `open` writes the attachment bytes to a preview file under [previewCacheDir] and shows it via
 * a FileProvider URI in an `ACTION_VIEW` chooser. `save` lets the user pick a destination with
 * `ACTION_CREATE_DOCUMENT` and writes the bytes there on an internal `Dispatchers.IO` scope; a
 * cancelled picker resolves [AttachmentExportResult.Cancelled].
 *
 * Picker results are matched to waiting saves in LIFO order through [pendingSaveQueue], since the
 * most recently launched picker is on top and returns first. Saves
 * whose caller stopped waiting are marked cancelled and their results are dropped.
 *
 * Only event names and error class names are logged — never the URI, the path, or an exception
 * message.
 *
 * @param activity the hosting activity (FileProvider authority, starts the open/save flows).
 * @param logger the app's logging surface.
 */
class AndroidDownloadedAttachmentExporter(
    private val activity: ComponentActivity,
    private val logger: SanitisingLogger,
) : DownloadedAttachmentExporter {
    // Background scope for writing to picked save destinations.
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // LIFO mapping "next ACTION_CREATE_DOCUMENT result" -> "most recently launched waiting save".
    private val pendingSaveQueue = ArrayDeque<PendingSave>()

    // Covers the enqueue→launch() window in [save], so a failed launch removes exactly the
    // entry it enqueued.
    private val saveMutex = Mutex()

    // Registered at construction time.
    private val createDocumentLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result -> completePendingSave(result) }

    override suspend fun open(attachment: DownloadedAttachment): AttachmentExportResult =
        try {
            // Deletes every earlier preview, including one an app opened from a previous chooser
            // may still be reading.
            sweepPreviewCacheDir()
            val file = writePreviewFile(attachment)
            val authority = "${activity.packageName}$PREVIEW_AUTHORITY_SUFFIX"
            // getUriForFile throws when the authority or the file's location is not covered by the
            // provider configuration. The Throwable catch below turns that into Failed.
            val uri = FileProvider.getUriForFile(activity, authority, file)
            val viewIntent =
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, safeMimeType(attachment.contentType))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(viewIntent, "Open attachment"))
            logger.info(
                message = "android attachment exporter open launched",
                fields = listOf(LogField.Safe("event", "android_attachment_open_launched")),
            )
            // Completed means the chooser was started, not that any app opened the file.
            AttachmentExportResult.Completed
        } catch (_: ActivityNotFoundException) {
            // No app handles the type.
            AttachmentExportResult.Failed(message = "No app can open this attachment", isRetryable = false)
        } catch (cause: Throwable) {
            // Only the error class is logged, never the message.
            logger.warn(
                message = "android attachment exporter open failed",
                fields =
                    listOf(
                        LogField.Safe("event", "android_attachment_open_failed"),
                        LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                    ),
            )
            AttachmentExportResult.Failed(message = "Attachment open failed", isRetryable = false)
        }

    override suspend fun save(attachment: DownloadedAttachment): AttachmentExportResult {
        // Enqueue + launch() happen under saveMutex as one critical section; the result is then
        // awaited outside the lock.
        val entry = PendingSave(attachment, CompletableDeferred())
        val concurrentFailure: AttachmentExportResult.Failed? =
            saveMutex.withLock {
                pendingSaveQueue.addLast(entry)
                // MIME type hint and default file name for the document picker.
                val createIntent =
                    Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(safeMimeType(attachment.contentType))
                        .putExtra(Intent.EXTRA_TITLE, defaultFileName(attachment.contentType))
                try {
                    createDocumentLauncher.launch(createIntent)
                } catch (cause: Throwable) {
                    // Launch rejected: remove exactly this entry.
                    pendingSaveQueue.remove(entry)
                    logger.warn(
                        message = "android attachment exporter save launch failed",
                        fields =
                            listOf(
                                LogField.Safe("event", "android_attachment_save_launch_failed"),
                                LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                            ),
                    )
                    // This failure becomes concurrentFailure. The null below means the picker was
                    // launched and a result is expected.
                    return@withLock AttachmentExportResult.Failed(
                        message = "Attachment save failed",
                        isRetryable = false,
                    )
                }
                null
            }
        if (concurrentFailure != null) return concurrentFailure
        // Once this call stops waiting, a later picker result for this entry is dropped.
        return try {
            // This is completed either on the result callback (cancelled picker) or on ioScope
            // after the write.
            entry.deferred.await()
        } finally {
            // This runs on normal return and on cancellation alike. After a normal return the
            // entry has already left the queue, so the flag only matters when the await was
            // cancelled: the entry stays queued and is discarded by nextLiveSave.
            entry.cancelled = true
        }
    }

    /**
     * Pops queue entries until a live one is found, logging each dropped cancelled entry.
     * `null` = queue empty, nothing to complete.
     */
    private fun nextLiveSave(): PendingSave? {
        while (true) {
            val entry = pendingSaveQueue.removeLastOrNull() ?: return null
            // A cancelled entry is discarded without taking the result, which goes to the most
            // recent live entry before it. Discarded entries are logged once each.
            if (!entry.cancelled) return entry
            logger.info(
                message = "android attachment exporter dropped save result for cancelled call",
                fields =
                    listOf(LogField.Safe("event", "android_attachment_save_dropped_cancelled")),
            )
        }
    }

    private fun completePendingSave(result: ActivityResult) {
        // With no live entry left, the picker result is ignored.
        val entry = nextLiveSave() ?: return
        val destination = result.data?.data
        // RESULT_OK without a data URI is treated the same as a cancelled picker.
        if (result.resultCode != Activity.RESULT_OK || destination == null) {
            // Picker cancelled or returned no destination.
            entry.deferred.complete(AttachmentExportResult.Cancelled)
            return
        }
        ioScope.launch {
            val outcome =
                try {
                    // openOutputStream may return null instead of throwing; that maps to a
                    // non-retriable failure.
                    val out = activity.contentResolver.openOutputStream(destination)
                    if (out == null) {
                        AttachmentExportResult.Failed(
                            message = "Attachment save failed",
                            isRetryable = false,
                        )
                    } else {
                        // `use` closes the stream on both the success and the throwing path.
                        out.use { it.write(entry.attachment.bytes) }
                        logger.info(
                            message = "android attachment exporter save completed",
                            fields =
                                listOf(LogField.Safe("event", "android_attachment_save_completed")),
                        )
                        AttachmentExportResult.Completed
                    }
                } catch (cause: Throwable) {
                    // Only the error class is logged, never the message.
                    logger.warn(
                        message = "android attachment exporter save failed",
                        fields =
                            listOf(
                                LogField.Safe("event", "android_attachment_save_failed"),
                                LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                            ),
                    )
                    AttachmentExportResult.Failed(message = "Attachment save failed", isRetryable = false)
                }
            // If the caller stopped waiting during the write, this completion is never observed.
            // The bytes are still written.
            entry.deferred.complete(outcome)
        }
    }

    /**
     * Directory creation and the byte write run off the caller's thread.
     */
    private suspend fun writePreviewFile(attachment: DownloadedAttachment): File =
        withContext(Dispatchers.IO) {
            val dir = previewCacheDir()
            // Recreates the directory if the cache was cleared.
            dir.mkdirs()
            // Timestamped name per preview.
            val file = File(dir, "midavel-attachment-${System.currentTimeMillis()}${extensionFor(attachment.contentType)}")
            file.writeBytes(attachment.bytes)
            file
        }

    // Best-effort removal of earlier preview files; runs at the start of each open().
    private fun sweepPreviewCacheDir() {
        val dir = previewCacheDir()
        if (!dir.exists()) return
        // listFiles returns null when the directory cannot be listed. runCatching keeps one
        // failing delete from stopping the rest of the sweep.
        dir.listFiles()?.forEach { runCatching { it.delete() } }
    }

    /**
     * Lives under cacheDir, so the system may clear it between opens; writePreviewFile recreates
     * it.
     */
    private fun previewCacheDir(): File = File(activity.cacheDir, PREVIEW_DIR_NAME)

    /** One [save] round trip: the attachment to write, the deferred the picker result resolves,
     * and a flag set once the awaiting [save] call no longer observes the deferred. */
    private data class PendingSave(
        val attachment: DownloadedAttachment,
        val deferred: CompletableDeferred<AttachmentExportResult>,
        var cancelled: Boolean = false,
    )

    private companion object {
        /** Subdirectory of [android.app.Activity.getCacheDir] holding preview files. */
        const val PREVIEW_DIR_NAME = "attachment-preview"

        // Appended to the package name to form the FileProvider authority.
        const val PREVIEW_AUTHORITY_SUFFIX = ".fileprovider"
    }
}

internal fun safeMimeType(contentType: String): String {
    val normalized = contentType.trim()
    // Any parameter, space or control character rejects the value, so "text/plain; charset=utf-8"
    // becomes "application/octet-stream".
    if (normalized.isEmpty() || normalized.any { it.code <= 32 || it == ';' }) {
        return "application/octet-stream"
    }
    return normalized
}

internal fun defaultFileName(contentType: String): String =
    "midavel-attachment${extensionFor(contentType)}"

/**
 * Parameters are dropped before matching, and unknown types get ".bin".
 */
internal fun extensionFor(contentType: String): String =
    when (contentType.lowercase().substringBefore(';').trim()) {
        "application/pdf" -> ".pdf"
        "image/gif" -> ".gif"
        "image/jpeg" -> ".jpg"
        "image/png" -> ".png"
        "image/webp" -> ".webp"
        "text/plain" -> ".txt"
        else -> ".bin"
    }
