/*
 * Holds one row linking a conversation id to a member user id.
 */
package ai.midavel.chat.client.shared.chat.db

data class ConversationMembers(
    val conversation_id: String,
    val user_id: String,
)
