package ai.midavel.chat.client.shared.nav.settings.privacy

import kotlinx.coroutines.flow.StateFlow

/**
 * Privacy settings — read receipts, archived-chat behaviour, chat-list preview lock,
 * blocked-accounts management, and bulk reset.
 */
interface PrivacySettingsComponent {
    /**
     * Every intent returns Unit, so this flow is the interface's only read-side view of the
     * settings.
     */
    val state: StateFlow<PrivacyUiState>

    suspend fun refresh()

    suspend fun setSendReadReceipts(value: Boolean)

    suspend fun setKeepArchivedOnInbound(value: Boolean)

    suspend fun setHideChatListPreviews(value: Boolean)

    suspend fun unblock(userId: String)

    suspend fun resetAllPreferences()
}
