/*
 * Runs the Storage screen's wipe of local chat data and publishes its progress as a state flow.
 * clearChatData moves the state from Clearing to Cleared or Error, and acknowledge resets it to
 * Idle. Both write one MutableStateFlow, which the UI reads only through the read-only state view.
 */
package ai.midavel.chat.client.shared.nav.settings.storage

import ai.midavel.chat.client.shared.chat.ChatDraftStore
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger

import com.arkivanov.decompose.ComponentContext

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Suppress("TooGenericExceptionCaught")
class StorageSettingsComponentImpl(
    componentContext: ComponentContext,
    private val conversationStore: ConversationStore,
    private val draftStore: ChatDraftStore,
    private val logger: SanitisingLogger,
) : StorageSettingsComponent, ComponentContext by componentContext {

    /**
     * Starts at Idle. Only this class writes it.
     */
    private val stateHolder = MutableStateFlow<StorageUiState>(StorageUiState.Idle)
    override val state: StateFlow<StorageUiState> = stateHolder.asStateFlow()

    /**
     * Failures never reach the caller. Any non-cancellation Throwable ends as a retryable Error,
     * so retrying means calling again. If the draft wipe fails after the conversation wipe, the
     * result is Error even though conversations are already gone.
     */
    override suspend fun clearChatData() {
        stateHolder.value = StorageUiState.Clearing
        try {
            // `wipeAll` on both stores deletes every conversation row and
            // every draft row. Both calls run under `NonCancellable` so a
            // cancelled caller cannot interrupt the wipe between the two
            // stores.
            withContext(NonCancellable) {
                conversationStore.wipeAll()
                draftStore.wipeAll()
            }
            logger.info(
                message = "storage settings wiped local chat data",
                fields = listOf(
                    LogField.Safe("event", "storage_settings_wipe_completed"),
                ),
            )
            stateHolder.value = StorageUiState.Cleared
        } catch (cause: Throwable) {
            // Cancellation is rethrown rather than reported as a failed wipe, so the state stays
            // at Clearing.
            if (cause is kotlinx.coroutines.CancellationException) throw cause
            // Only the exception's class name is logged, not its message. Classes with no simple
            // name, such as anonymous ones, are logged as "Unknown".
            logger.warn(
                message = "storage settings wipe failed",
                fields = listOf(
                    LogField.Safe("event", "storage_settings_wipe_failed"),
                    LogField.Safe(
                        "error_class",
                        cause::class.simpleName ?: "Unknown",
                    ),
                ),
            )
            stateHolder.value = StorageUiState.Error(
                message = "Couldn't clear chat data",
                isRetryable = true,
            )
        }
    }

    /**
     * There is no check on the current state. Called during Clearing, it sets Idle, and the wipe
     * later overwrites that with Cleared or Error.
     */
    override fun acknowledge() {
        stateHolder.value = StorageUiState.Idle
    }
}
