package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.chat.model.Kind

/**
 * Display title for a conversation. A stored [Conversation.title] wins first; otherwise 1:1 uses the peer id
 * and [Kind.Group] uses the auto-title built from its members, falling back to [fallbackId].
 */
fun Conversation?.conversationDisplayTitle(fallbackId: String): String {
    if (this == null) return fallbackId
    // A stored title wins even for groups, bypassing the member-based auto-title.
    title?.let { return it }
    val peer = when (kind) {
        Kind.OneOnOne -> peerUserId
        Kind.Group -> groupAutoTitleFor(memberUserIds)
    }
    // A null peer id or an empty member list falls back to fallbackId.
    return peer ?: fallbackId
}

/**
 * Auto-title from the first two member ids, with a count of any further members; null when there are none.
 */
fun groupAutoTitleFor(memberUserIds: List<String>): String? {
    if (memberUserIds.isEmpty()) return null
    return when (memberUserIds.size) {
        1 -> memberUserIds.single()
        2 -> "${memberUserIds[0]}, ${memberUserIds[1]}"
        else -> {
            // Example: five members give "a, b and 3 others"; three give "a, b and 1 other".
            val others = memberUserIds.size - 2
            val suffix = if (others == 1) "" else "s"
            "${memberUserIds[0]}, ${memberUserIds[1]} and $others other$suffix"
        }
    }
}
