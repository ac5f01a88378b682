package ai.midavel.chat.client.shared.nav.chat

/**
 * Filter-chip selection state.
 */
internal data class ChatListFilterChips(
    val showUnreadOnly: Boolean,
    val showGroupsOnly: Boolean,
    val showMutedOnly: Boolean,
    val showPinnedOnly: Boolean,
    val showDraftsOnly: Boolean,
)
