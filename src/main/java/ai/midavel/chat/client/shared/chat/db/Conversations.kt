/*
 * Holds one conversation row: title, peer user, last-message time and mute expiry may be null, and
 * every other column is a required value.
 */
package ai.midavel.chat.client.shared.chat.db

data class Conversations(
    val id: String,
    val kind: String,
    val title: String?,
    val peer_user_id: String?,
    val unread_count: Long,
    val last_message_at_ms: Long?,
    val members_revision: Long,
    val muted: Long,
    val archived: Long,
    val pinned: Long,
    val muted_until_ms: Long?,
)
