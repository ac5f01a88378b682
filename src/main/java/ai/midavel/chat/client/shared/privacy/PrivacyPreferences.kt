/*
 * Declares three boolean privacy settings, each readable as a StateFlow and changed through its
 * own suspend setter. It also extends the conversation archive and read receipt policies, so one
 * object can serve both roles.
 */
package ai.midavel.chat.client.shared.privacy

import ai.midavel.chat.client.shared.chat.ConversationArchivePolicy
import ai.midavel.chat.client.shared.chat.ReadReceiptPolicy
import kotlinx.coroutines.flow.StateFlow

/**
 * Local privacy preferences exposed as state flows, with their storage keys and defaults.
 */
interface PrivacyPreferences : ConversationArchivePolicy, ReadReceiptPolicy {
    val hideChatListPreviews: StateFlow<Boolean>
    val keepArchivedOnInbound: StateFlow<Boolean>
    val sendReadReceipts: StateFlow<Boolean>

    suspend fun setHideChatListPreviews(value: Boolean)

    suspend fun setKeepArchivedOnInbound(value: Boolean)

    suspend fun setSendReadReceipts(value: Boolean)

    suspend fun resetToDefaults()

    suspend fun reload()

    companion object {
        // Each key pairs with the DEFAULT_ constant below that has the same suffix.
        const val KEY_HIDE_CHAT_LIST_PREVIEWS = "midavel.prefs.v1.privacy.hide_chat_list_previews"
        const val KEY_KEEP_ARCHIVED_ON_INBOUND = "midavel.prefs.v1.privacy.keep_archived_on_inbound"
        const val KEY_SEND_READ_RECEIPTS = "midavel.prefs.v1.privacy.send_read_receipts"

        const val DEFAULT_HIDE_CHAT_LIST_PREVIEWS = false
        const val DEFAULT_KEEP_ARCHIVED_ON_INBOUND = false
        // Read receipts are the only setting on by default; the other two start false.
        const val DEFAULT_SEND_READ_RECEIPTS = true
    }
}
