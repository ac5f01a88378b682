/*
 * Stores chats and their messages in SQLite through SQLDelight and exposes them as the chat model
 * types. Every write method takes one shared Mutex, and writes that touch several rows run in a
 * database transaction so they apply together. Reads are reactive: query flows are mapped onto
 * Conversation and ChatMessage values, and the conversation list is held in a StateFlow collected
 * from construction onward. One-on-one ids are built from the sorted pair of user ids and group
 * ids from a hash of the sorted member set. Appending to an unknown id creates the conversation
 * from what the id spells out.
 */
package ai.midavel.chat.client.shared.chat

import ai.midavel.chat.client.shared.chat.db.Conversations
import ai.midavel.chat.client.shared.chat.db.Messages
import ai.midavel.chat.client.shared.chat.db.MidavelChatDatabase
import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.chat.model.ChatMessageMediaRef
import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.chat.model.Kind

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * SQLite-backed [ConversationStore] via SQLDelight.
 *
 * Reactive reads map SQLDelight query flows onto the chat model types.
 */
class SqlDelightConversationStore(
    driver: SqlDriver,
    scope: CoroutineScope,
    private val queryDispatcher: CoroutineContext = Dispatchers.Default,
    private val archivePolicy: ConversationArchivePolicy = ConversationArchivePolicy.Default,
    private val selfUserId: () -> String? = { null },
) : ConversationStore {
    // The database wraps the driver passed in; every query below goes through this one instance.
    private val db = MidavelChatDatabase(driver)
    // A getter, so each use reads db.chatQueries afresh instead of caching it in a field.
    private val queries get() = db.chatQueries
    // Serializes the write methods of this store against each other, so a check-then-insert such
    // as createOneOnOne cannot interleave with another call on the same instance.
    private val mutex = Mutex()

    // Started eagerly in the given scope, so the query runs at construction and readers see an
    // empty list until the first emission. Each row costs two more queries (members and last
    // preview) on every re-emission, and equal consecutive lists are dropped.
    private val conversationsState: StateFlow<List<Conversation>> =
        queries.listConversations().asFlow().mapToList(queryDispatcher)
            .map { rows ->
                rows.map { row ->
                    row.toConversation(loadMemberUserIds(row.id), loadLastMessagePreview(row.id))
                }
            }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    override fun conversations(): StateFlow<List<Conversation>> = conversationsState

    // Long.MAX_VALUE as the limit makes the query return every message of the conversation; a new
    // list is emitted whenever the query is notified and the mapped result differs from the last
    // one.
    override fun observe(conversationId: String): Flow<List<ChatMessage>> =
        queries.listMessagesForConversation(conversationId, Long.MAX_VALUE)
            .asFlow()
            .mapToList(queryDispatcher)
            .map { rows -> rows.map { it.toChatMessage() } }
            .distinctUntilChanged()

    // Not under the mutex: it is a one-shot read that does not change the database.
    override suspend fun loadMessages(conversationId: String, limit: Int): List<ChatMessage> {
        val desc =
            queries
                .listMessagesForConversationDescPaged(conversationId, limit.toLong(), 0L)
                .executeAsList()
        // The paged query returns the newest rows first, so reversing gives oldest first; with
        // messages at times 1..5 and limit 3 the query yields 5,4,3 and this returns 3,4,5.
        return desc.asReversed().map { it.toChatMessage() }
    }

    override suspend fun createOneOnOne(peerUserId: String): Conversation =
        mutex.withLock {
            // A one-on-one is looked up by its peer column, so calling again for the same peer
            // returns the stored row instead of inserting a duplicate.
            val existing = queries.findOneOnOneByPeer(peerUserId).executeAsOneOrNull()
            if (existing != null) {
                // The stored row is returned with its current members and last message preview.
                existing.toConversation(loadMemberUserIds(existing.id), loadLastMessagePreview(existing.id))
            } else {
                // The id names both users in sorted order, so both sides of the chat use the same
                // id and a peer's first message tells the recipient who wrote: "conv-u1:u2".
                val conv =
                    Conversations(
                        "conv-" + listOfNotNull(selfUserId(), peerUserId).sorted().joinToString(":"),
                        Kind.OneOnOne.name,
                        null,
                        peerUserId,
                        0L,
                        null,
                        0L,
                        0L,
                        0L,
                        0L,
                        null,
                    )
                // Only six columns are written; the other values in conv exist only in the
                // returned object.
                queries.insertConversation(
                    conv.id,
                    conv.kind,
                    conv.title,
                    conv.peer_user_id,
                    conv.unread_count,
                    conv.last_message_at_ms,
                )
                // A new chat has no member rows and no messages yet, hence the empty list and null
                // preview.
                conv.toConversation(emptyList(), null)
            }
        }

    override suspend fun createGroup(memberUserIds: List<String>): Conversation =
        mutex.withLock {
            // Duplicates are removed and the order fixed, so ["b","a","b"] and ["a","b"] both
            // become ["a","b"] and hash to the same id.
            val normalized = memberUserIds.toSet().sorted()
            // The group id is derived from the sorted member set, so the same members map to the same group.
            val groupSig = normalized.joinToString(",").hashCode().toUInt().toString(PEER_ID_RADIX)
            val groupId = "conv-group-$groupSig"
            // Creating a group that already exists resets its membership to exactly this set,
            // dropping members added later through addMembers.
            val existing = queries.getConversationById(groupId).executeAsOneOrNull()
            if (existing != null) {
                db.transaction {
                    queries.deleteConversationMembers(existing.id)
                    normalized.forEach { queries.insertConversationMember(existing.id, it) }
                    queries.notifyConversationMembersChanged(existing.id)
                }
                existing.toConversation(normalized, loadLastMessagePreview(existing.id))
            } else {
                val conv =
                    Conversations(
                        groupId,
                        Kind.Group.name,
                        null,
                        null,
                        0L,
                        null,
                        0L,
                        0L,
                        0L,
                        0L,
                        null,
                    )
                // The conversation row and its member rows are inserted together, so no reader
                // sees a group without members.
                db.transaction {
                    queries.insertConversation(
                        conv.id,
                        conv.kind,
                        conv.title,
                        conv.peer_user_id,
                        conv.unread_count,
                        conv.last_message_at_ms,
                    )
                    normalized.forEach { queries.insertConversationMember(conv.id, it) }
                }
                // The normalized member list is returned as given, without reading it back from
                // the database.
                conv.toConversation(normalized, null)
            }
        }

    override suspend fun appendMessage(conversationId: String, message: ChatMessage) =
        mutex.withLock {
            db.transaction {
                // A first message in an unknown chat opens it, as a one-on-one with the peer its id
                // names, or as a group.
                if (queries.getConversationById(conversationId).executeAsOneOrNull() == null) {
                    // For "conv-u1:u2" with self "u2", this strips the prefix, splits to
                    // ["u1","u2"] and picks "u1". Ids starting with "conv-group-" give null, as
                    // does an id whose only part is the self id, and both become a Group.
                    val peer = conversationId.takeUnless { it.startsWith("conv-group-") }
                        ?.removePrefix("conv-")?.split(":")?.firstOrNull { it != selfUserId() }
                    // A null peer selects a group chat; any other value makes a one-on-one with
                    // that peer.
                    val kind = if (peer == null) Kind.Group else Kind.OneOnOne
                    queries.insertConversation(conversationId, kind.name, null, peer, 0L, null)
                }
                queries.insertMessage(
                    id = message.id,
                    conversation_id = conversationId,
                    sender_device_id = message.senderDeviceId,
                    kind = message.kind,
                    plaintext = message.plaintext,
                    sent_at_ms = message.sentAtMs,
                    delivered_at_ms = message.deliveredAtMs,
                    read_at_ms = message.readAtMs,
                    media_id = message.mediaRef?.mediaId,
                    media_object_key = message.mediaRef?.objectKey,
                    media_content_type = message.mediaRef?.contentType,
                    media_ciphertext_sha256 = message.mediaRef?.ciphertextSha256,
                    reply_to_message_id = message.replyToMessageId,
                    edited_at_ms = message.editedAtMs,
                )
                // A message without a read timestamp counts as unread.
                queries.bumpConversationOnAppend(
                    if (message.readAtMs == null) 1L else 0L,
                    message.sentAtMs,
                    conversationId,
                )
                // Runs for every appended message, whatever its sender, so an archived chat
                // reappears unless the policy asks to keep it archived.
                if (!archivePolicy.keepArchivedOnInbound()) {
                    queries.unarchiveConversationIfArchived(conversationId)
                }
            }
        }

    // Like the setters below, a single statement under the mutex; no transaction is needed.
    override suspend fun markRead(conversationId: String): Unit = mutex.withLock { queries.markConversationRead(conversationId) }

    override suspend fun markUnread(conversationId: String): Unit = mutex.withLock { queries.markConversationUnread(conversationId) }

    // Flags are stored as 1 or 0 and read back as true for any non-zero value in toConversation.
    override suspend fun setMuted(conversationId: String, muted: Boolean): Unit =
        mutex.withLock { queries.setConversationMuted(if (muted) 1L else 0L, conversationId) }

    override suspend fun setMutedUntil(conversationId: String, untilMs: Long): Unit =
        mutex.withLock { queries.setConversationMutedUntil(untilMs, conversationId) }

    override suspend fun setArchived(conversationId: String, archived: Boolean): Unit =
        mutex.withLock { queries.setConversationArchived(if (archived) 1L else 0L, conversationId) }

    override suspend fun setPinned(conversationId: String, pinned: Boolean): Unit =
        mutex.withLock { queries.setConversationPinned(if (pinned) 1L else 0L, conversationId) }

    override suspend fun addMembers(conversationId: String, userIds: Collection<String>): Conversation? =
        mutex.withLock {
            // An unknown conversation id yields null without writing anything.
            val pre = queries.getConversationById(conversationId).executeAsOneOrNull() ?: return@withLock null
            val members = loadMemberUserIds(conversationId).toSet()
            // Ids already present are skipped and repeats collapsed, so members {a} plus [a,b,b]
            // adds only b.
            val additions = userIds.filter { it !in members }.toSet()
            if (additions.isEmpty()) {
                // When nothing is new, the stored row is returned without a write or a change
                // notification.
                return@withLock pre.toConversation(members.sorted(), loadLastMessagePreview(conversationId))
            }
            // The inserts and the members-changed notification run in one transaction, so
            // observers react once to the whole batch.
            db.transaction {
                additions.forEach { queries.insertConversationMember(conversationId, it) }
                queries.notifyConversationMembersChanged(conversationId)
            }
            // The row is re-read after the write, so the result carries the member list as stored,
            // in the order the member query returns.
            queries.getConversationById(conversationId).executeAsOneOrNull()
                ?.toConversation(loadMemberUserIds(conversationId), loadLastMessagePreview(conversationId))
        }

    override suspend fun removeMembers(conversationId: String, userIds: Collection<String>): Conversation? =
        mutex.withLock {
            val pre = queries.getConversationById(conversationId).executeAsOneOrNull() ?: return@withLock null
            val members = loadMemberUserIds(conversationId).toSet()
            // Only ids that are actually members are removed: members {a,b} with [b,c,b] removes
            // just b.
            val removals = userIds.toSet().intersect(members)
            if (removals.isEmpty()) {
                return@withLock pre.toConversation(members.sorted(), loadLastMessagePreview(conversationId))
            }
            db.transaction {
                removals.forEach { queries.deleteConversationMember(conversationId, it) }
                queries.notifyConversationMembersChanged(conversationId)
            }
            queries.getConversationById(conversationId).executeAsOneOrNull()
                ?.toConversation(loadMemberUserIds(conversationId), loadLastMessagePreview(conversationId))
        }

    // The conversation's unread count and last-message time are left as they are here.
    override suspend fun deleteMessage(conversationId: String, messageId: String): Unit =
        mutex.withLock { queries.deleteMessage(conversationId, messageId) }

    override suspend fun setMessageStarred(conversationId: String, messageId: String, starred: Boolean): Unit =
        mutex.withLock { queries.setMessageStarred(if (starred) 1L else 0L, conversationId, messageId) }

    override suspend fun editMessage(conversationId: String, messageId: String, newPlaintext: String, editedAtMs: Long): Unit =
        mutex.withLock { queries.updateMessagePlaintext(newPlaintext, editedAtMs, conversationId, messageId) }

    // Messages and member rows are removed together with the conversation row, so either all three
    // go or none do.
    override suspend fun deleteConversation(conversationId: String) =
        mutex.withLock {
            db.transaction {
                queries.deleteMessagesForConversation(conversationId)
                queries.deleteConversationMembers(conversationId)
                queries.deleteConversation(conversationId)
            }
        }

    // The conversation and its members remain; only its messages go and its activity fields are
    // reset in the same transaction.
    override suspend fun clearMessages(conversationId: String) =
        mutex.withLock {
            db.transaction {
                queries.deleteMessagesForConversation(conversationId)
                queries.resetConversationActivity(conversationId)
            }
        }

    // Applies to every conversation in one statement.
    override suspend fun markAllRead(): Unit = mutex.withLock { queries.markAllConversationsRead() }

    override suspend fun setTitle(conversationId: String, title: String?): Unit =
        mutex.withLock { queries.setConversationTitle(title, conversationId) }

    // Empties all three tables in one transaction.
    override suspend fun wipeAll() =
        mutex.withLock {
            db.transaction {
                queries.deleteAllMessages()
                queries.deleteAllConversationMembers()
                queries.deleteAllConversations()
            }
        }

    // Returned in the order the member query yields; callers that need a stable order sort it
    // themselves.
    private fun loadMemberUserIds(conversationId: String): List<String> = queries.listConversationMembers(conversationId).executeAsList()

    // Null when the conversation has no messages; otherwise the preview text comes from previewFor
    // with the latest message's plaintext and kind.
    private fun loadLastMessagePreview(conversationId: String): String? =
        queries
            .latestMessagePreviewForConversation(conversationId)
            .executeAsOneOrNull()
            ?.let { previewFor(it.plaintext, it.kind) }

    // The stored unread count is a Long and is narrowed to Int here; every 0/1 flag column becomes
    // a Boolean by comparing with zero.
    private fun Conversations.toConversation(
        members: List<String>,
        lastMessagePreview: String?,
    ): Conversation =
        Conversation(
            id = id,
            kind = parseKind(kind),
            title = title,
            peerUserId = peer_user_id,
            memberUserIds = members,
            unreadCount = unread_count.toInt(),
            lastMessageAtMs = last_message_at_ms,
            muted = muted != 0L,
            archived = archived != 0L,
            pinned = pinned != 0L,
            mutedUntilMs = muted_until_ms,
            lastMessagePreview = lastMessagePreview,
        )

    // The columns map one to one onto ChatMessage, apart from the starred flag and the media
    // reference.
    private fun Messages.toChatMessage(): ChatMessage =
        ChatMessage(
            id = id,
            conversationId = conversation_id,
            senderDeviceId = sender_device_id,
            kind = kind,
            plaintext = plaintext,
            sentAtMs = sent_at_ms,
            deliveredAtMs = delivered_at_ms,
            readAtMs = read_at_ms,
            mediaRef =
                if (media_object_key == null || media_content_type == null) {
                    // A media reference needs both an object key and a content type; with either
                    // missing the message carries no media.
                    null
                } else {
                    // The media id and ciphertext hash are passed through and may be null.
                    ChatMessageMediaRef(
                        mediaId = media_id,
                        objectKey = media_object_key,
                        contentType = media_content_type,
                        ciphertextSha256 = media_ciphertext_sha256,
                    )
                },
            starred = starred != 0L,
            replyToMessageId = reply_to_message_id,
            editedAtMs = edited_at_ms,
        )

    // Radix used when rendering hashed ids into conversation ids.
    private companion object {
        // Base 16 is the radix in which createGroup writes its member-set hash into the group id.
        const val PEER_ID_RADIX = 16
    }

    // A kind string that matches no enum name, such as one from another build, is read as
    // OneOnOne.
    private fun parseKind(raw: String): Kind =
        Kind.entries.find { it.name == raw } ?: Kind.OneOnOne
}
