/*
 * Keeps four notification on/off preferences as text in a SecureStore and exposes them to the
 * settings screen as a read-only StateFlow. refresh reads all four keys into one Ready state, or
 * publishes an Error if any read throws. Each setter stores one key through a shared helper, which
 * then patches the current Ready state or, when the state is not Ready, rebuilds it from storage.
 * resetToDefaults removes all four keys and publishes an all-true Ready state. When a write or
 * reset fails, only the exception's class name is logged and the state from before the call is
 * restored; cancellation is always rethrown.
 */
package ai.midavel.chat.client.shared.nav.settings.notifications

import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.storage.SecureStore
import com.arkivanov.decompose.ComponentContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class NotificationsSettingsComponentImpl(
    componentContext: ComponentContext,
    private val secureStore: SecureStore,
    private val logger: SanitisingLogger,
) : NotificationsSettingsComponent, ComponentContext by componentContext {

    /**
     * Starts as Loading; only this class writes to it, and observers see it through the read-only
     * state below.
     */
    private val stateHolder: MutableStateFlow<NotificationsUiState> =
        MutableStateFlow(NotificationsUiState.Loading)
    override val state: StateFlow<NotificationsUiState> = stateHolder.asStateFlow()

    override suspend fun refresh() {
        stateHolder.value = NotificationsUiState.Loading
        try {
            // A missing key, or any stored text other than true/false, reads as true.
            val master = readBoolean(MASTER_KEY, default = true)
            val previews = readBoolean(PREVIEWS_KEY, default = true)
            val inAppSound = readBoolean(IN_APP_SOUND_KEY, default = true)
            val vibration = readBoolean(VIBRATION_KEY, default = true)
            stateHolder.value = NotificationsUiState.Ready(
                masterEnabled = master,
                previewsEnabled = previews,
                inAppSoundEnabled = inAppSound,
                vibrationEnabled = vibration,
            )
        } catch (cause: CancellationException) {
            // Rethrown so the caller's cancellation propagates instead of being turned into an
            // Error by the Throwable catch below.
            throw cause
        } catch (cause: Throwable) {
            // Only the exception's class name is logged, never its message.
            logger.warn(
                "notifications settings refresh failed",
                listOf(
                    LogField.Safe("event", "notifications_settings_refresh_failed"),
                    LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                ),
            )
            // If any one read fails, the values already read are discarded, so the screen gets a
            // single Error rather than a partial Ready.
            stateHolder.value = NotificationsUiState.Error(
                "Couldn't load notification settings",
                true,
            )
        }
    }

    override suspend fun setMasterEnabled(enabled: Boolean) {
        // The four setters differ only in the key and the field they copy; writeBooleanAndUpdate
        // handles storage, state and failure.
        writeBooleanAndUpdate(MASTER_KEY, enabled) { current ->
            current.copy(masterEnabled = enabled)
        }
    }

    override suspend fun setPreviewsEnabled(enabled: Boolean) {
        writeBooleanAndUpdate(PREVIEWS_KEY, enabled) { current ->
            current.copy(previewsEnabled = enabled)
        }
    }

    override suspend fun setInAppSoundEnabled(enabled: Boolean) {
        writeBooleanAndUpdate(IN_APP_SOUND_KEY, enabled) { current ->
            current.copy(inAppSoundEnabled = enabled)
        }
    }

    override suspend fun setVibrationEnabled(enabled: Boolean) {
        writeBooleanAndUpdate(VIBRATION_KEY, enabled) { current ->
            current.copy(vibrationEnabled = enabled)
        }
    }

    override suspend fun resetToDefaults() {
        // Captured before the removals so that a failure can restore it.
        val previous = stateHolder.value
        try {
            // NonCancellable lets the four removals run to the end even if the caller is cancelled
            // partway through.
            withContext(NonCancellable) {
                secureStore.remove(MASTER_KEY)
                secureStore.remove(PREVIEWS_KEY)
                secureStore.remove(IN_APP_SOUND_KEY)
                secureStore.remove(VIBRATION_KEY)
            }
            // All true, matching readBoolean's default for a removed key, so a later refresh
            // yields the same values.
            stateHolder.value = NotificationsUiState.Ready(
                masterEnabled = true,
                previewsEnabled = true,
                inAppSoundEnabled = true,
                vibrationEnabled = true,
            )
            logger.info(
                "notifications settings reset to defaults",
                listOf(
                    LogField.Safe("event", "notifications_settings_reset_completed"),
                ),
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            logger.warn(
                "notifications settings reset failed",
                listOf(
                    LogField.Safe("event", "notifications_settings_reset_failed"),
                    LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                ),
            )
            stateHolder.value = previous
        }
    }

    private suspend fun readBoolean(key: String, default: Boolean): Boolean {
        // Case-insensitive: "TRUE" gives true, while "yes" gives the default.
        val raw = secureStore.get(key) ?: return default
        return when (raw.lowercase()) {
            "true" -> true
            "false" -> false
            else -> default
        }
    }

    private suspend fun writeBooleanAndUpdate(
        key: String,
        value: Boolean,
        transform: (NotificationsUiState.Ready) -> NotificationsUiState.Ready,
    ) {
        // Snapshot taken before the write; it is restored if the write or the rebuild throws.
        val previous = stateHolder.value
        try {
            withContext(NonCancellable) {
                // Boolean.toString stores "true" or "false", which readBoolean parses back.
                secureStore.put(key, value.toString())
            }
            // Read again after the write instead of reusing previous, so a Ready state published
            // during the write is patched rather than overwritten.
            val current = stateHolder.value
            val updated = if (current is NotificationsUiState.Ready) {
                transform(current)
            } else {
                // Not in a Ready state: rebuild it from the stored values
                // (which already include the value just written), then apply the change.
                val master = readBoolean(MASTER_KEY, default = true)
                val previews = readBoolean(PREVIEWS_KEY, default = true)
                val inAppSound = readBoolean(IN_APP_SOUND_KEY, default = true)
                val vibration = readBoolean(VIBRATION_KEY, default = true)
                transform(
                    NotificationsUiState.Ready(
                        masterEnabled = master,
                        previewsEnabled = previews,
                        inAppSoundEnabled = inAppSound,
                        vibrationEnabled = vibration,
                    ),
                )
            }
            // In the rebuild branch, transform sets a field that already holds the value just
            // written, so it changes nothing.
            stateHolder.value = updated
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            logger.warn(
                "notifications settings persist failed",
                listOf(
                    LogField.Safe("event", "notifications_settings_persist_failed"),
                    LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                ),
            )
            // If the put succeeded but a later read failed, storage holds the new value while the
            // state shows the old one until the next refresh.
            stateHolder.value = previous
        }
    }

    /**
     * These keys are shared by refresh, the setters and resetToDefaults, so renaming one leaves
     * values stored under the old name unread.
     */
    private companion object {
        const val MASTER_KEY = "midavel.prefs.v1.notifications.master_enabled"
        const val PREVIEWS_KEY = "midavel.prefs.v1.notifications.previews_enabled"
        const val IN_APP_SOUND_KEY = "midavel.prefs.v1.notifications.in_app_sound_enabled"
        const val VIBRATION_KEY = "midavel.prefs.v1.notifications.vibration_enabled"
    }
}
