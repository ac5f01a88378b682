package ai.midavel.chat.android

import ai.midavel.chat.client.shared.calling.CallKind
import ai.midavel.chat.client.shared.calling.CallPermissionManager
import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Android implementation of [CallPermissionManager].
 *
 * Handles runtime permission requests for RECORD_AUDIO and CAMERA.
 * For video calls, both permissions are requested together.
 *
 * Thread safety:
 * - Enqueuing a request and launching the OS dialog are serialized via [mutex]
 * - Results are delivered to the oldest pending request that is not cancelled
 */
class AndroidCallPermissionManager(
    private val activity: ComponentActivity,
    private val logger: SanitisingLogger,
) : CallPermissionManager {

    private val permissionQueue = ArrayDeque<PendingPermissionSlot>()
    private val mutex = Mutex()

    private data class PendingPermissionSlot(
        val deferred: CompletableDeferred<Boolean>,
        var cancelled: Boolean = false,
    )

    /**
     * Registering as a property initializer means this class must be constructed before the
     * activity reaches STARTED, which the Activity Result API requires.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { isGranted ->
        val slot = nextLiveSlot() ?: return@registerForActivityResult

        // RECORD_AUDIO is always requested, so a missing entry counts as denied.
        val audioGranted = isGranted[Manifest.permission.RECORD_AUDIO] ?: false
        // A permission missing from the result map defaults to granted. For VOICE the map holds
        // only RECORD_AUDIO, so {RECORD_AUDIO=true} yields true.
        val cameraGranted = isGranted[Manifest.permission.CAMERA] ?: true
        val bothGranted = audioGranted && cameraGranted

        logger.info(
            "android call permission requested callback",
            fields = listOf(
                LogField.Safe("event", "android_permission_callback"),
                LogField.Safe("audio_granted", audioGranted.toString()),
                LogField.Safe("camera_granted", cameraGranted.toString()),
                LogField.Safe("success", bothGranted.toString()),
            ),
        )

        slot.deferred.complete(bothGranted)
    }

    // Removes queued slots until one that is still waiting is found; cancelled ones are dropped.
    private fun nextLiveSlot(): PendingPermissionSlot? {
        while (true) {
            // An empty queue means no request is waiting, so the result is ignored.
            val candidate = permissionQueue.removeFirstOrNull() ?: return null
            if (!candidate.cancelled) {
                return candidate
            }
            logger.info(
                "android call permission dropped result for cancelled request",
                fields = listOf(
                    LogField.Safe("event", "android_permission_dropped_cancelled"),
                ),
            )
        }
    }

    override suspend fun checkAndRequestPermissions(kind: CallKind): Boolean {
        // Check current permission status
        val audioGranted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

        val cameraGranted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED

        // VOICE ignores the camera state; a denied camera does not block a voice call.
        val alreadyHasRequired = when (kind) {
            CallKind.VOICE -> audioGranted
            CallKind.VIDEO -> audioGranted && cameraGranted
        }

        // When the permissions are already held, this returns without touching the queue or the
        // mutex, so no dialog is shown.
        if (alreadyHasRequired) {
            logger.info(
                "android call permission already granted",
                fields = listOf(
                    LogField.Safe("event", "android_permission_already_granted"),
                    LogField.Safe("kind", kind.name),
                ),
            )
            return true
        }

        // Slot that receives the result of this request
        val slot = PendingPermissionSlot(deferred = CompletableDeferred())

        val launched = mutex.withLock {
            // The slot is queued before launch so the callback always finds it, and queue order
            // matches launch order for FIFO delivery.
            permissionQueue.addLast(slot)

            val permissionsToRequest = when (kind) {
                CallKind.VOICE -> arrayOf(Manifest.permission.RECORD_AUDIO)
                CallKind.VIDEO -> arrayOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                )
            }

            // Dispatch the OS permission request while still holding the mutex.
            // launch() is non-suspending so it returns immediately; the actual
            // user interaction happens asynchronously on the Activity Result callback.
            try {
                permissionLauncher.launch(permissionsToRequest)
                true
            } catch (e: Throwable) {
                // Without this removal, the next callback would complete this slot even though no
                // dialog was shown for it.
                permissionQueue.remove(slot)
                logger.warn(
                    "android call permission launch failed",
                    fields = listOf(
                        LogField.Safe("event", "android_permission_launch_failed"),
                        LogField.Safe("kind", kind.name),
                        LogField.Safe("error_class", e::class.simpleName ?: "Unknown"),
                    ),
                )
                false
            }
        }

        if (!launched) {
            // A failed launch reports denial without suspending, because no callback will arrive.
            return false
        }

        // Suspend the caller until the OS fires the result callback and the
        // deferred is completed. Any cancellation (coroutine cancel or
        // structured shutdown) marks the slot cancelled so the callback
        // drops the result harmlessly.
        return try {
            // Results are matched to slots by position only, so a cancelled slot stays queued and
            // absorbs exactly one later result.
            slot.deferred.await()
        } catch (cancellation: Throwable) {
            slot.cancelled = true
            throw cancellation
        } finally {
            // Mark the slot cancelled so a later callback skips it.
            slot.cancelled = true
        }
    }
}
