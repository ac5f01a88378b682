package ai.midavel.chat.client.shared.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.chat.model.Kind
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory [ConversationStore].
 *
 * Thread safety: all mutations and [loadMessages] go through [mutex]. Flow observers read
 * the StateFlows without taking the lock.
 */
class InMemoryConversationStore(
    private val archivePolicy: ConversationArchivePolicy = ConversationArchivePolicy.Default,
) : ConversationStore {

    private val mutex = Mutex()
    private val conversationsFlow = MutableStateFlow<List<Conversation>>(emptyList())
    private val messagesFlow = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())

    override fun conversations(): StateFlow<List<Conversation>> = conversationsFlow.asStateFlow()
    override fun observe(conversationId: String): Flow<List<ChatMessage>> =
        messagesFlow.map { it[conversationId] ?: emptyList() }.distinctUntilChanged()

    override suspend fun loadMessages(conversationId: String, limit: Int): List<ChatMessage> =
        mutex.withLock {
            val raw = messagesFlow.value[conversationId] ?: emptyList()
            raw.takeLast(limit)
        }

    override suspend fun createOneOnOne(peerUserId: String): Conversation = mutex.withLock {
        conversationsFlow.value.firstOrNull {
            it.kind == Kind.OneOnOne && it.peerUserId == peerUserId
        }?.let { return@withLock it }
        Conversation(
            id = "conv-${peerUserId.hashCode().toUInt().toString(PEER_ID_RADIX)}",
            kind = Kind.OneOnOne,
            title = null,
            peerUserId = peerUserId,
        ).also { conversationsFlow.value = conversationsFlow.value + it }
    }

    override suspend fun createGroup(memberUserIds: List<String>): Conversation = mutex.withLock {
        val sortedMembers = memberUserIds.toSet().sorted()
        conversationsFlow.value.firstOrNull {
            it.kind == Kind.Group && it.memberUserIds == sortedMembers
        }?.let { return@withLock it }
        Conversation(
            id = "conv-group-${sortedMembers.joinToString(",").hashCode().toUInt().toString(PEER_ID_RADIX)}",
            kind = Kind.Group,
            title = null,
            peerUserId = null,
            memberUserIds = sortedMembers,
        ).also { conversationsFlow.value = conversationsFlow.value + it }
    }

    override suspend fun appendMessage(conversationId: String, message: ChatMessage) = mutex.withLock {
        val cur = messagesFlow.value
        val updated = (cur[conversationId] ?: emptyList()) + message
        messagesFlow.value = cur + (conversationId to updated)

        // Refresh the conversation's preview + timestamp so the list shows
        // the most recent message under each conversation. Messages without
        // a read timestamp bump the unread counter.
        val nextPreview = updated.maxByOrNull { it.sentAtMs }?.let { latest ->
            previewFor(latest.plaintext, latest.kind)
        }
        val keepArchived = archivePolicy.keepArchivedOnInbound()
        conversationsFlow.value = conversationsFlow.value.map { c ->
            if (c.id != conversationId) c else c.copy(
                unreadCount = if (message.readAtMs == null) c.unreadCount + 1 else c.unreadCount,
                lastMessageAtMs = maxOf(c.lastMessageAtMs ?: 0L, message.sentAtMs),
                lastMessagePreview = nextPreview ?: c.lastMessagePreview,
                // The archive policy can keep the conversation archived
                // even when a new message arrives.
                archived = if (keepArchived) c.archived else false,
            )
        }
    }

    override suspend fun markRead(conversationId: String) = mutex.withLock {
        // Always reset the counter; this is idempotent.
        conversationsFlow.value = conversationsFlow.value.map {
            if (it.id == conversationId) it.copy(unreadCount = 0) else it
        }
    }

    override suspend fun markUnread(conversationId: String) = mutex.withLock {
        // Only bump the counter if it's currently 0 — see [ConversationStore.markUnread].
        val cur = conversationsFlow.value
        val updated = cur.map {
            if (it.id == conversationId && it.unreadCount == 0) it.copy(unreadCount = 1) else it
        }
        if (updated != cur) conversationsFlow.value = updated
    }

    override suspend fun setMuted(conversationId: String, muted: Boolean) = mutex.withLock {
        val cur = conversationsFlow.value
        // Always clear the temp-mute deadline when toggling.
        val updated = cur.map {
            if (it.id == conversationId &&
                (it.muted != muted || it.mutedUntilMs != null)
            ) it.copy(muted = muted, mutedUntilMs = null) else it
        }
        if (updated != cur) conversationsFlow.value = updated
    }

    override suspend fun setMutedUntil(conversationId: String, untilMs: Long) = mutex.withLock {
        val cur = conversationsFlow.value
        val updated = cur.map {
            if (it.id == conversationId &&
                (!it.muted || it.mutedUntilMs == null || it.mutedUntilMs != untilMs)
            ) it.copy(muted = true, mutedUntilMs = untilMs) else it
        }
        if (updated != cur) conversationsFlow.value = updated
    }

    override suspend fun setArchived(conversationId: String, archived: Boolean) = mutex.withLock {
        val cur = conversationsFlow.value
        val updated = cur.map {
            if (it.id == conversationId && it.archived != archived) it.copy(archived = archived) else it
        }
        if (updated != cur) conversationsFlow.value = updated
    }

    override suspend fun setPinned(conversationId: String, pinned: Boolean) = mutex.withLock {
        val cur = conversationsFlow.value
        val updated = cur.map {
            if (it.id == conversationId && it.pinned != pinned) it.copy(pinned = pinned) else it
        }
        if (updated != cur) conversationsFlow.value = updated
    }

    override suspend fun addMembers(conversationId: String, userIds: Collection<String>): Conversation? =
        mutex.withLock {
            val cur = conversationsFlow.value
            val target = cur.firstOrNull { it.id == conversationId } ?: return@withLock null
            val updatedMembers = (target.memberUserIds + userIds).toSet().sorted()
            if (updatedMembers == target.memberUserIds) return@withLock target
            val updated = target.copy(memberUserIds = updatedMembers)
            conversationsFlow.value = cur.map {
                if (it.id == conversationId) updated else it
            }
            updated
        }

    override suspend fun removeMembers(conversationId: String, userIds: Collection<String>): Conversation? =
        mutex.withLock {
            val cur = conversationsFlow.value
            val target = cur.firstOrNull { it.id == conversationId } ?: return@withLock null
            val drop = userIds.toSet()
            val updatedMembers = target.memberUserIds.filterNot { it in drop }
            if (updatedMembers == target.memberUserIds) return@withLock target
            val updated = target.copy(memberUserIds = updatedMembers)
            conversationsFlow.value = cur.map {
                if (it.id == conversationId) updated else it
            }
            updated
        }

    // --- mutate verbs -------------------------------------------

    override suspend fun editMessage(
        conversationId: String,
        messageId: String,
        newPlaintext: String,
        editedAtMs: Long,
    ) = mutex.withLock {
        val cur = messagesFlow.value
        val list = cur[conversationId] ?: return@withLock
        var changed = false
        val updated = list.map {
            if (it.id == messageId) {
                changed = true
                it.copy(plaintext = newPlaintext, editedAtMs = editedAtMs)
            } else {
                it
            }
        }
        if (changed) messagesFlow.value = cur + (conversationId to updated)
    }

    override suspend fun setMessageStarred(conversationId: String, messageId: String, starred: Boolean) =
        mutex.withLock {
            val cur = messagesFlow.value
            val list = cur[conversationId] ?: return@withLock
            var changed = false
            val updated = list.map {
                if (it.id == messageId && it.starred != starred) {
                    changed = true
                    it.copy(starred = starred)
                } else {
                    it
                }
            }
            if (changed) messagesFlow.value = cur + (conversationId to updated)
        }

    override suspend fun deleteMessage(conversationId: String, messageId: String) = mutex.withLock {
        val cur = messagesFlow.value
        val list = cur[conversationId] ?: return@withLock
        val updated = list.filterNot { it.id == messageId }
        if (updated.size == list.size) return@withLock
        messagesFlow.value = cur + (conversationId to updated)
        // Refresh preview to reflect the new last message in the conversation.
        val nextPreview = updated.maxByOrNull { it.sentAtMs }?.let { latest ->
            previewFor(latest.plaintext, latest.kind)
        }
        conversationsFlow.value = conversationsFlow.value.map {
            if (it.id == conversationId) it.copy(lastMessagePreview = nextPreview) else it
        }
    }

    override suspend fun deleteConversation(conversationId: String) = mutex.withLock {
        val nextConvs = conversationsFlow.value.filterNot { it.id == conversationId }
        if (nextConvs.size != conversationsFlow.value.size) conversationsFlow.value = nextConvs
        // Drop the message buffer too, even if no Conversation row was present.
        if (messagesFlow.value.containsKey(conversationId)) {
            messagesFlow.value = messagesFlow.value - conversationId
        }
        Unit
    }

    override suspend fun markAllRead() = mutex.withLock {
        val cur = conversationsFlow.value
        val updated = cur.map {
            if (it.unreadCount > 0) it.copy(unreadCount = 0) else it
        }
        if (updated != cur) conversationsFlow.value = updated
    }

    override suspend fun setTitle(conversationId: String, title: String?) = mutex.withLock {
        val cur = conversationsFlow.value
        var changed = false
        val updated = cur.map {
            if (it.id == conversationId && it.title != title) {
                changed = true
                it.copy(title = title)
            } else {
                it
            }
        }
        if (changed) conversationsFlow.value = updated
    }

    /// Drop a conversation's messages but keep the row. Reset the unread
    /// count, last-message time and preview so the list reflects an empty thread.
    override suspend fun clearMessages(conversationId: String) = mutex.withLock {
        if (messagesFlow.value.containsKey(conversationId)) {
            messagesFlow.value = messagesFlow.value - conversationId
        }
        val updated = conversationsFlow.value.map {
            if (it.id == conversationId) {
                it.copy(unreadCount = 0, lastMessageAtMs = null, lastMessagePreview = null)
            } else {
                it
            }
        }
        if (updated != conversationsFlow.value) conversationsFlow.value = updated
        Unit
    }

    /// Empty conversations and messages in one lock window: conversations
    /// first, then messages.
    override suspend fun wipeAll() = mutex.withLock {
        if (conversationsFlow.value.isNotEmpty()) conversationsFlow.value = emptyList()
        if (messagesFlow.value.isNotEmpty()) messagesFlow.value = emptyMap()
    }

    private companion object {
        const val PEER_ID_RADIX = 16
    }
}
