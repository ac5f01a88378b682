package ai.midavel.chat.client.shared.nav.settings.storage

import kotlinx.coroutines.flow.StateFlow

/**
 * Contract for the "Storage" settings screen. It offers a wipe of the
 * local chat data: both `ConversationStore` and `ChatDraftStore` are
 * cleared.
 */
interface StorageSettingsComponent {
    /**
     * Starts at Idle, and only clearChatData and acknowledge change it after that.
     */
    val state: StateFlow<StorageUiState>

    /** Drop the local chat data (conversations and drafts). */
    suspend fun clearChatData()

    /** Acknowledge a `Cleared` / `Error` outcome; return to `Idle`. */
    fun acknowledge()
}
