package ai.midavel.chat.client.shared.chat.model

/**
 * A conversation as surfaced to the UI. [lastMessageAtMs] is the time of the most recent
 * message (null if none).
 */
data class Conversation(
    val id: String,
    val kind: Kind,
    val title: String?,
    /** For [Kind.OneOnOne]: the other party's user id. */
    val peerUserId: String?,
    val memberUserIds: List<String> = emptyList(),
    val unreadCount: Int = 0,
    val lastMessageAtMs: Long? = null,
    val muted: Boolean = false,
    val archived: Boolean = false,
    val pinned: Boolean = false,
    val mutedUntilMs: Long? = null,
    /** Last message content preview shown in chat lists. */
    val lastMessagePreview: String? = null,
)
