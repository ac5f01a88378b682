/*
 * Reads and writes a local chat store of conversations, their member user ids and messages through
 * a SqlDriver, and tells observers when the tables they read have changed. Each read method
 * returns a Query whose SQL runs when the query is executed, and whose rows reach a
 * caller-supplied mapper by column position. The overloads without a mapper build Conversations,
 * Messages or LatestMessagePreviewForConversation rows instead. Each write method runs one
 * statement, then calls notifyQueries with the table names it touches, so any Query that
 * registered a driver listener for one of those names re-runs. Write methods return the driver's
 * QueryResult of affected rows, and the class inherits transaction support from TransacterImpl.
 */
package ai.midavel.chat.client.shared.chat.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Holds no state of its own beyond the driver passed to TransacterImpl; every query and statement
 * goes through that one driver, so reads and writes made through one instance share the same
 * database and the same listener registry.
 */
public class ChatQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column indices 0 to 10 follow the SELECT list in GetConversationByIdQuery. Only columns the
   * mapper types as non-null get !!, so a NULL stored in id, kind, unread_count, members_revision,
   * muted, archived or pinned throws when the row is mapped. An id that matches no row yields an
   * empty result, and mapper is never called.
   */
  public fun <T : Any> getConversationById(id: String, mapper: (
    id: String,
    kind: String,
    title: String?,
    peer_user_id: String?,
    unread_count: Long,
    last_message_at_ms: Long?,
    members_revision: Long,
    muted: Long,
    archived: Long,
    pinned: Long,
    muted_until_ms: Long?,
  ) -> T): Query<T> = GetConversationByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)
    )
  }

  /**
   * Passes a mapper that copies the eleven columns into Conversations in column order; the name
   * id_ keeps the lambda parameter from shadowing the outer id argument.
   */
  public fun getConversationById(id: String): Query<Conversations> = getConversationById(id) { id_, kind, title, peer_user_id, unread_count, last_message_at_ms, members_revision, muted, archived, pinned, muted_until_ms ->
    Conversations(
      id_,
      kind,
      title,
      peer_user_id,
      unread_count,
      last_message_at_ms,
      members_revision,
      muted,
      archived,
      pinned,
      muted_until_ms
    )
  }

  /**
   * Rows come from FindOneOnOneByPeerQuery, which selects the same eleven columns in the same
   * order as getConversationById, so the same index-to-parameter mapping applies here.
   */
  public fun <T : Any> findOneOnOneByPeer(peer_user_id: String?, mapper: (
    id: String,
    kind: String,
    title: String?,
    peer_user_id: String?,
    unread_count: Long,
    last_message_at_ms: Long?,
    members_revision: Long,
    muted: Long,
    archived: Long,
    pinned: Long,
    muted_until_ms: Long?,
  ) -> T): Query<T> = FindOneOnOneByPeerQuery(peer_user_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)
    )
  }

  /**
   * Builds Conversations the same way as getConversationById; the lambda parameter is named
   * peer_user_id_ so the outer nullable peer_user_id still reaches the query unchanged.
   */
  public fun findOneOnOneByPeer(peer_user_id: String?): Query<Conversations> =
      findOneOnOneByPeer(peer_user_id) { id, kind, title, peer_user_id_, unread_count,
      last_message_at_ms, members_revision, muted, archived, pinned, muted_until_ms ->
    Conversations(
      id,
      kind,
      title,
      peer_user_id_,
      unread_count,
      last_message_at_ms,
      members_revision,
      muted,
      archived,
      pinned,
      muted_until_ms
    )
  }

  /**
   * Uses the library's Query factory with the table list Conversations, so this query re-runs
   * after any write that emits Conversations. Worked ordering: rows x at 500, y with NULL and w at
   * 500 come back as w, x, y, because NULL counts as 0 and equal times fall back to ascending id.
   */
  public fun <T : Any> listConversations(mapper: (
    id: String,
    kind: String,
    title: String?,
    peer_user_id: String?,
    unread_count: Long,
    last_message_at_ms: Long?,
    members_revision: Long,
    muted: Long,
    archived: Long,
    pinned: Long,
    muted_until_ms: Long?,
  ) -> T): Query<T> = Query(-731962298, arrayOf("Conversations"), driver, "Chat.sq",
      "listConversations", """
  |SELECT Conversations.id, Conversations.kind, Conversations.title, Conversations.peer_user_id, Conversations.unread_count, Conversations.last_message_at_ms, Conversations.members_revision, Conversations.muted, Conversations.archived, Conversations.pinned, Conversations.muted_until_ms FROM Conversations ORDER BY COALESCE(last_message_at_ms, 0) DESC, id ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)
    )
  }

  /**
   * Builds Conversations for every row of listConversations; a row cleared by
   * resetConversationActivity has a NULL time, so it sorts among the zero-time rows at the end.
   */
  public fun listConversations(): Query<Conversations> = listConversations { id, kind, title,
      peer_user_id, unread_count, last_message_at_ms, members_revision, muted, archived, pinned,
      muted_until_ms ->
    Conversations(
      id,
      kind,
      title,
      peer_user_id,
      unread_count,
      last_message_at_ms,
      members_revision,
      muted,
      archived,
      pinned,
      muted_until_ms
    )
  }

  /**
   * Yields only the user_id column as a non-null String, sorted ascending; an unknown
   * conversationId gives an empty list, not an error.
   */
  public fun listConversationMembers(conversationId: String): Query<String> =
      ListConversationMembersQuery(conversationId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The mapper receives fifteen columns, indices 0 to 14, matching the SELECT list in
   * ListMessagesForConversationQuery. The first six columns and starred at index 12 use !!, so a
   * NULL there throws during mapping. The result holds the oldest messages first, up to limit
   * rows: for example, 120 stored messages with limit 50 return the 50 with the smallest
   * sent_at_ms.
   */
  public fun <T : Any> listMessagesForConversation(
    conversationId: String,
    limit: Long,
    mapper: (
      id: String,
      conversation_id: String,
      sender_device_id: String,
      kind: String,
      plaintext: String,
      sent_at_ms: Long,
      delivered_at_ms: Long?,
      read_at_ms: Long?,
      media_id: String?,
      media_object_key: String?,
      media_content_type: String?,
      media_ciphertext_sha256: String?,
      starred: Long,
      reply_to_message_id: String?,
      edited_at_ms: Long?,
    ) -> T,
  ): Query<T> = ListMessagesForConversationQuery(conversationId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getLong(14)
    )
  }

  /**
   * Copies each row into Messages in column order, with starred taken from the row even though
   * insertMessage never sets it.
   */
  public fun listMessagesForConversation(conversationId: String, limit: Long): Query<Messages> =
      listMessagesForConversation(conversationId, limit) { id, conversation_id, sender_device_id,
      kind, plaintext, sent_at_ms, delivered_at_ms, read_at_ms, media_id, media_object_key,
      media_content_type, media_ciphertext_sha256, starred, reply_to_message_id, edited_at_ms ->
    Messages(
      id,
      conversation_id,
      sender_device_id,
      kind,
      plaintext,
      sent_at_ms,
      delivered_at_ms,
      read_at_ms,
      media_id,
      media_object_key,
      media_content_type,
      media_ciphertext_sha256,
      starred,
      reply_to_message_id,
      edited_at_ms
    )
  }

  /**
   * Same column mapping as listMessagesForConversation, but over a newest-first ordering with an
   * offset, so pages walk back in time. With limit 20, offset 0 gives the 20 newest messages,
   * offset 20 gives the next 20, and an offset past the end gives an empty page.
   */
  public fun <T : Any> listMessagesForConversationDescPaged(
    conversationId: String,
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      conversation_id: String,
      sender_device_id: String,
      kind: String,
      plaintext: String,
      sent_at_ms: Long,
      delivered_at_ms: Long?,
      read_at_ms: Long?,
      media_id: String?,
      media_object_key: String?,
      media_content_type: String?,
      media_ciphertext_sha256: String?,
      starred: Long,
      reply_to_message_id: String?,
      edited_at_ms: Long?,
    ) -> T,
  ): Query<T> = ListMessagesForConversationDescPagedQuery(conversationId, limit,
      offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getLong(14)
    )
  }

  /**
   * Wraps each paged row in Messages; limit and offset pass through unchanged to the SQL.
   */
  public fun listMessagesForConversationDescPaged(
    conversationId: String,
    limit: Long,
    offset: Long,
  ): Query<Messages> = listMessagesForConversationDescPaged(conversationId, limit, offset) { id,
      conversation_id, sender_device_id, kind, plaintext, sent_at_ms, delivered_at_ms, read_at_ms,
      media_id, media_object_key, media_content_type, media_ciphertext_sha256, starred,
      reply_to_message_id, edited_at_ms ->
    Messages(
      id,
      conversation_id,
      sender_device_id,
      kind,
      plaintext,
      sent_at_ms,
      delivered_at_ms,
      read_at_ms,
      media_id,
      media_object_key,
      media_content_type,
      media_ciphertext_sha256,
      starred,
      reply_to_message_id,
      edited_at_ms
    )
  }

  /**
   * Reads only plaintext and kind, both required non-null. The row is the message with the largest
   * sent_at_ms, and a conversation with no messages yields no row at all.
   */
  public fun <T : Any> latestMessagePreviewForConversation(conversationId: String,
      mapper: (plaintext: String, kind: String) -> T): Query<T> =
      LatestMessagePreviewForConversationQuery(conversationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Puts the two preview columns into LatestMessagePreviewForConversation in the order plaintext,
   * kind.
   */
  public fun latestMessagePreviewForConversation(conversationId: String):
      Query<LatestMessagePreviewForConversation> =
      latestMessagePreviewForConversation(conversationId) { plaintext, kind ->
    LatestMessagePreviewForConversation(
      plaintext,
      kind
    )
  }

  /**
   * Leaves members_revision, muted, archived, pinned and muted_until_ms out of the column list, so
   * they take the table's default values; only the setters below change them afterwards.
   */
  public fun insertConversation(
    id: String,
    kind: String,
    title: String?,
    peer_user_id: String?,
    unread_count: Long,
    last_message_at_ms: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(921838696, """
        |INSERT INTO Conversations(id, kind, title, peer_user_id, unread_count, last_message_at_ms)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          // Bind indices are zero-based and follow the order of the placeholders in the VALUES
          // list; a null title or peer_user_id binds SQL NULL.
          bindString(0, id)
          bindString(1, kind)
          bindString(2, title)
          bindString(3, peer_user_id)
          bindLong(4, unread_count)
          bindLong(5, last_message_at_ms)
        }
    // Runs after the insert has returned, so listeners of Conversations, such as listConversations
    // and getConversationById queries, re-run and see the new row.
    notifyQueries(921838696) { emit ->
      emit("Conversations")
    }
    return result
  }

  /**
   * Adds unreadDelta to the count and only ever moves last_message_at_ms forward. Example: count
   * 3, time 1000, delta 1 and sentAtMs 900 give count 4 and time 1000. With a stored NULL time and
   * sentAtMs 500, the time becomes 500, since NULL is read as 0 before MAX. A delta of 0 leaves
   * the count unchanged, and an unknown conversationId updates no row.
   */
  public fun bumpConversationOnAppend(
    unreadDelta: Long,
    sentAtMs: Long?,
    conversationId: String,
  ): QueryResult<Long> {
    val result = driver.execute(1106044766, """
        |UPDATE Conversations
        |SET
        |    unread_count = unread_count + ?,
        |    last_message_at_ms = MAX(COALESCE(last_message_at_ms, 0), ?)
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindLong(0, unreadDelta)
          bindLong(1, sentAtMs)
          bindString(2, conversationId)
        }
    notifyQueries(1106044766) { emit ->
      emit("Conversations")
    }
    return result
  }

  /**
   * The unread_count > 0 guard means a conversation already at zero is not written and the
   * returned count is 0, yet notifyQueries still fires for Conversations.
   */
  public fun markConversationRead(id: String): QueryResult<Long> {
    val result = driver.execute(-881537742,
        """UPDATE Conversations SET unread_count = 0 WHERE id = ? AND unread_count > 0""", 1) {
          bindString(0, id)
        }
    notifyQueries(-881537742) { emit ->
      emit("Conversations")
    }
    return result
  }

  /**
   * Touches only rows with a positive count, so the returned value is how many conversations went
   * from unread to read.
   */
  public fun markAllConversationsRead(): QueryResult<Long> {
    val result = driver.execute(-1908920738,
        """UPDATE Conversations SET unread_count = 0 WHERE unread_count > 0""", 0)
    notifyQueries(-1908920738) { emit ->
      emit("Conversations")
    }
    return result
  }

  /**
   * Sets the count to exactly 1 only when it is 0, so a conversation with 5 unread keeps 5 and the
   * call returns 0 rows for it.
   */
  public fun markConversationUnread(id: String): QueryResult<Long> {
    val result = driver.execute(-954503093,
        """UPDATE Conversations SET unread_count = 1 WHERE id = ? AND unread_count = 0""", 1) {
          bindString(0, id)
        }
    notifyQueries(-954503093) { emit ->
      emit("Conversations")
    }
    return result
  }

  /**
   * Clears muted_until_ms whatever muted is set to, so switching to a plain on or off state drops
   * any deadline stored by setConversationMutedUntil.
   */
  public fun setConversationMuted(muted: Long, id: String): QueryResult<Long> {
    val result = driver.execute(-1844765198, """
        |UPDATE Conversations SET muted = ?, muted_until_ms = NULL WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, muted)
          bindString(1, id)
        }
    notifyQueries(-1844765198) { emit ->
      emit("Conversations")
    }
    return result
  }

  /**
   * Always stores muted = 1 together with the given deadline; passing null leaves the row in the
   * same state as setConversationMuted(1, id).
   */
  public fun setConversationMutedUntil(mutedUntilMs: Long?, id: String): QueryResult<Long> {
    val result = driver.execute(456480908, """
        |UPDATE Conversations SET muted = 1, muted_until_ms = ? WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, mutedUntilMs)
          bindString(1, id)
        }
    notifyQueries(456480908) { emit ->
      emit("Conversations")
    }
    return result
  }

  /**
   * Writes the given value even when it repeats the current one; unarchiveConversationIfArchived,
   * by contrast, changes only rows whose archived is 1.
   */
  public fun setConversationArchived(archived: Long, id: String): QueryResult<Long> {
    val result = driver.execute(-1583552005,
        """UPDATE Conversations SET archived = ? WHERE id = ?""", 2) {
          bindLong(0, archived)
          bindString(1, id)
        }
    notifyQueries(-1583552005) { emit ->
      emit("Conversations")
    }
    return result
  }

  /**
   * Clears archived only when it is exactly 1, so the returned count tells the caller whether the
   * conversation had been archived.
   */
  public fun unarchiveConversationIfArchived(conversationId: String): QueryResult<Long> {
    val result = driver.execute(1940251999, """
        |UPDATE Conversations SET archived = 0 WHERE id = ? AND archived = 1
        """.trimMargin(), 1) {
          bindString(0, conversationId)
        }
    notifyQueries(1940251999) { emit ->
      emit("Conversations")
    }
    return result
  }

  /**
   * Writes pinned unconditionally for the matching id; no query in this class filters or orders by
   * pinned.
   */
  public fun setConversationPinned(pinned: Long, id: String): QueryResult<Long> {
    val result = driver.execute(-1278511055,
        """UPDATE Conversations SET pinned = ? WHERE id = ?""", 2) {
          bindLong(0, pinned)
          bindString(1, id)
        }
    notifyQueries(-1278511055) { emit ->
      emit("Conversations")
    }
    return result
  }

  /**
   * A null title binds SQL NULL and clears the stored title.
   */
  public fun setConversationTitle(title: String?, id: String): QueryResult<Long> {
    val result = driver.execute(-1838657825,
        """UPDATE Conversations SET title = ? WHERE id = ?""", 2) {
          bindString(0, title)
          bindString(1, id)
        }
    notifyQueries(-1838657825) { emit ->
      emit("Conversations")
    }
    return result
  }

  /**
   * Deletes only from Conversations, yet also emits ConversationMembers and Messages, so member
   * and message queries re-run along with conversation queries.
   */
  public fun deleteConversation(id: String): QueryResult<Long> {
    val result = driver.execute(691080282, """DELETE FROM Conversations WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(691080282) { emit ->
      emit("ConversationMembers")
      emit("Conversations")
      emit("Messages")
    }
    return result
  }

  /**
   * Removes every message of one conversation but leaves its Conversations row, unread_count and
   * last_message_at_ms as they were; resetConversationActivity is what clears those two fields.
   */
  public fun deleteMessagesForConversation(conversation_id: String): QueryResult<Long> {
    val result = driver.execute(-1239572279,
        """DELETE FROM Messages WHERE conversation_id = ?""", 1) {
          bindString(0, conversation_id)
        }
    notifyQueries(-1239572279) { emit ->
      emit("Messages")
    }
    return result
  }

  /**
   * Sets unread_count to 0 and last_message_at_ms to NULL regardless of their current values,
   * unlike markConversationRead.
   */
  public fun resetConversationActivity(id: String): QueryResult<Long> {
    val result = driver.execute(-70590315, """
        |UPDATE Conversations
        |SET
        |    unread_count = 0,
        |    last_message_at_ms = NULL
        |WHERE id = ?
        """.trimMargin(), 1) {
          bindString(0, id)
        }
    notifyQueries(-70590315) { emit ->
      emit("Conversations")
    }
    return result
  }

  /**
   * Like deleteConversation, this notifies all three tables although the statement names only
   * Conversations.
   */
  public fun deleteAllConversations(): QueryResult<Long> {
    val result = driver.execute(257770630, """DELETE FROM Conversations""", 0)
    notifyQueries(257770630) { emit ->
      emit("ConversationMembers")
      emit("Conversations")
      emit("Messages")
    }
    return result
  }

  /**
   * Empties Messages only; Conversations rows keep their counts and times.
   */
  public fun deleteAllMessages(): QueryResult<Long> {
    val result = driver.execute(-12736682, """DELETE FROM Messages""", 0)
    notifyQueries(-12736682) { emit ->
      emit("Messages")
    }
    return result
  }

  /**
   * Empties the member table without touching conversations or bumping members_revision.
   */
  public fun deleteAllConversationMembers(): QueryResult<Long> {
    val result = driver.execute(104336076, """DELETE FROM ConversationMembers""", 0)
    notifyQueries(104336076) { emit ->
      emit("ConversationMembers")
    }
    return result
  }

  /**
   * INSERT OR IGNORE skips a row that would break a constraint instead of raising, so if the table
   * forbids duplicate pairs, adding the same pair twice returns 0 rows the second time. Only
   * ConversationMembers listeners are told; Conversations observers learn of the change through
   * notifyConversationMembersChanged.
   */
  public fun insertConversationMember(conversation_id: String, user_id: String): QueryResult<Long> {
    val result = driver.execute(544648482, """
        |INSERT OR IGNORE INTO ConversationMembers(conversation_id, user_id)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, conversation_id)
          bindString(1, user_id)
        }
    notifyQueries(544648482) { emit ->
      emit("ConversationMembers")
    }
    return result
  }

  /**
   * Removes all members of one conversation; an unknown id deletes nothing and returns 0.
   */
  public fun deleteConversationMembers(conversation_id: String): QueryResult<Long> {
    val result = driver.execute(-54879393, """
        |DELETE FROM ConversationMembers WHERE conversation_id = ?
        """.trimMargin(), 1) {
          bindString(0, conversation_id)
        }
    notifyQueries(-54879393) { emit ->
      emit("ConversationMembers")
    }
    return result
  }

  /**
   * Both conversation_id and user_id must match, so a user is removed from one conversation only.
   */
  public fun deleteConversationMember(conversation_id: String, user_id: String): QueryResult<Long> {
    val result = driver.execute(-1387243628, """
        |DELETE FROM ConversationMembers
        |WHERE conversation_id = ? AND user_id = ?
        """.trimMargin(), 2) {
          bindString(0, conversation_id)
          bindString(1, user_id)
        }
    notifyQueries(-1387243628) { emit ->
      emit("ConversationMembers")
    }
    return result
  }

  /**
   * Increments members_revision, for example from 3 to 4, and emits Conversations. The member
   * methods notify only ConversationMembers, so this call is what makes queries over conversation
   * rows re-run after a membership change.
   */
  public fun notifyConversationMembersChanged(id: String): QueryResult<Long> {
    val result = driver.execute(-1400189325,
        """UPDATE Conversations SET members_revision = members_revision + 1 WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1400189325) { emit ->
      emit("Conversations")
    }
    return result
  }

  /**
   * Writes fourteen columns and leaves starred out, so starred takes the table's default value
   * until setMessageStarred changes it.
   */
  public fun insertMessage(
    id: String,
    conversation_id: String,
    sender_device_id: String,
    kind: String,
    plaintext: String,
    sent_at_ms: Long,
    delivered_at_ms: Long?,
    read_at_ms: Long?,
    media_id: String?,
    media_object_key: String?,
    media_content_type: String?,
    media_ciphertext_sha256: String?,
    reply_to_message_id: String?,
    edited_at_ms: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(1216912642, """
        |INSERT INTO Messages(id, conversation_id, sender_device_id, kind, plaintext, sent_at_ms, delivered_at_ms, read_at_ms, media_id, media_object_key, media_content_type, media_ciphertext_sha256, reply_to_message_id, edited_at_ms)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          // Bind indices 0 to 13 follow the column list in the INSERT; the nullable delivery,
          // read, media, reply and edit fields bind SQL NULL when absent.
          bindString(0, id)
          bindString(1, conversation_id)
          bindString(2, sender_device_id)
          bindString(3, kind)
          bindString(4, plaintext)
          bindLong(5, sent_at_ms)
          bindLong(6, delivered_at_ms)
          bindLong(7, read_at_ms)
          bindString(8, media_id)
          bindString(9, media_object_key)
          bindString(10, media_content_type)
          bindString(11, media_ciphertext_sha256)
          bindString(12, reply_to_message_id)
          bindLong(13, edited_at_ms)
        }
    // Emits only Messages, so conversation unread counts and times are not changed here;
    // bumpConversationOnAppend does that separately.
    notifyQueries(1216912642) { emit ->
      emit("Messages")
    }
    return result
  }

  /**
   * Matches by id alone, without conversation_id, and overwrites any stored delivered_at_ms,
   * including with NULL.
   */
  public fun markMessageDelivered(deliveredAtMs: Long?, id: String): QueryResult<Long> {
    val result = driver.execute(-2000702282,
        """UPDATE Messages SET delivered_at_ms = ? WHERE id = ?""", 2) {
          bindLong(0, deliveredAtMs)
          bindString(1, id)
        }
    notifyQueries(-2000702282) { emit ->
      emit("Messages")
    }
    return result
  }

  /**
   * Same pattern as markMessageDelivered, for read_at_ms: matched by id alone, any stored value
   * replaced, NULL allowed.
   */
  public fun markMessageRead(readAtMs: Long?, id: String): QueryResult<Long> {
    val result = driver.execute(-2042057180,
        """UPDATE Messages SET read_at_ms = ? WHERE id = ?""", 2) {
          bindLong(0, readAtMs)
          bindString(1, id)
        }
    notifyQueries(-2042057180) { emit ->
      emit("Messages")
    }
    return result
  }

  /**
   * Requires both conversation_id and id to match, so a message id given with the wrong
   * conversation changes nothing and returns 0.
   */
  public fun setMessageStarred(
    starred: Long,
    conversation_id: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-2094809106, """
        |UPDATE Messages SET starred = ? WHERE conversation_id = ? AND id = ?
        """.trimMargin(), 3) {
          bindLong(0, starred)
          bindString(1, conversation_id)
          bindString(2, id)
        }
    notifyQueries(-2094809106) { emit ->
      emit("Messages")
    }
    return result
  }

  /**
   * Replaces plaintext and edited_at_ms together for the message matched by conversation and id; a
   * null edited_at_ms clears the edit time.
   */
  public fun updateMessagePlaintext(
    plaintext: String,
    edited_at_ms: Long?,
    conversation_id: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(503022885, """
        |UPDATE Messages
        |SET plaintext = ?, edited_at_ms = ?
        |WHERE conversation_id = ? AND id = ?
        """.trimMargin(), 4) {
          bindString(0, plaintext)
          bindLong(1, edited_at_ms)
          bindString(2, conversation_id)
          bindString(3, id)
        }
    notifyQueries(503022885) { emit ->
      emit("Messages")
    }
    return result
  }

  /**
   * Deletes at most the rows matching both keys; the conversation's unread_count and
   * last_message_at_ms are not adjusted.
   */
  public fun deleteMessage(conversation_id: String, id: String): QueryResult<Long> {
    val result = driver.execute(1523647952,
        """DELETE FROM Messages WHERE conversation_id = ? AND id = ?""", 2) {
          bindString(0, conversation_id)
          bindString(1, id)
        }
    notifyQueries(1523647952) { emit ->
      emit("Messages")
    }
    return result
  }

  /**
   * Keeps the bound id, so every re-run after a Conversations notification repeats the same
   * lookup. The listener is registered per table name, so any Conversations write re-runs it, not
   * only writes to this id.
   */
  private inner class GetConversationByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Conversations", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Conversations", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1483894111, """
    |SELECT Conversations.id, Conversations.kind, Conversations.title, Conversations.peer_user_id, Conversations.unread_count, Conversations.last_message_at_ms, Conversations.members_revision, Conversations.muted, Conversations.archived, Conversations.pinned, Conversations.muted_until_ms FROM Conversations WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Chat.sq:getConversationById"
  }

  /**
   * Listens on Conversations like GetConversationByIdQuery and keeps the nullable peer id it was
   * built with.
   */
  private inner class FindOneOnOneByPeerQuery<out T : Any>(
    public val peer_user_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Conversations", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Conversations", listener = listener)
    }

    /**
     * The SQL text depends on whether peer_user_id is null, because = NULL never matches in SQL
     * while IS NULL does. The driver therefore gets null in place of a fixed statement identifier,
     * since one identifier would have to cover two different texts. With no ORDER BY, SQLite
     * decides which of several matching rows LIMIT 1 returns.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT Conversations.id, Conversations.kind, Conversations.title, Conversations.peer_user_id, Conversations.unread_count, Conversations.last_message_at_ms, Conversations.members_revision, Conversations.muted, Conversations.archived, Conversations.pinned, Conversations.muted_until_ms FROM Conversations WHERE kind = 'OneOnOne' AND peer_user_id ${ if (peer_user_id == null) "IS" else "=" } ? LIMIT 1
    """.trimMargin(), mapper, 1) {
      // Bound in both forms; with IS, the bound NULL makes the condition match rows whose
      // peer_user_id is NULL.
      bindString(0, peer_user_id)
    }

    override fun toString(): String = "Chat.sq:findOneOnOneByPeer"
  }

  /**
   * Registers only on ConversationMembers, so writes to Conversations, including
   * notifyConversationMembersChanged, do not re-run it.
   */
  private inner class ListConversationMembersQuery<out T : Any>(
    public val conversationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ConversationMembers", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ConversationMembers", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2134697332, """
    |SELECT user_id FROM ConversationMembers
    |WHERE conversation_id = ?
    |ORDER BY user_id ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, conversationId)
    }

    override fun toString(): String = "Chat.sq:listConversationMembers"
  }

  /**
   * Holds conversationId and limit, so re-runs after a Messages notification fetch the same
   * window; any write to Messages re-runs it, whatever conversation the write touched.
   */
  private inner class ListMessagesForConversationQuery<out T : Any>(
    public val conversationId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Messages", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-163004042, """
    |SELECT Messages.id, Messages.conversation_id, Messages.sender_device_id, Messages.kind, Messages.plaintext, Messages.sent_at_ms, Messages.delivered_at_ms, Messages.read_at_ms, Messages.media_id, Messages.media_object_key, Messages.media_content_type, Messages.media_ciphertext_sha256, Messages.starred, Messages.reply_to_message_id, Messages.edited_at_ms FROM Messages
    |WHERE conversation_id = ?
    |ORDER BY sent_at_ms ASC
    |LIMIT ?
    """.trimMargin(), mapper, 2) {
      bindString(0, conversationId)
      // SQLite treats a negative LIMIT as no limit, so a negative value returns every message of
      // the conversation.
      bindLong(1, limit)
    }

    override fun toString(): String = "Chat.sq:listMessagesForConversation"
  }

  /**
   * Offset and limit are fixed at construction, so moving to another page means building a new
   * query through listMessagesForConversationDescPaged.
   */
  private inner class ListMessagesForConversationDescPagedQuery<out T : Any>(
    public val conversationId: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Messages", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1641027278, """
    |SELECT Messages.id, Messages.conversation_id, Messages.sender_device_id, Messages.kind, Messages.plaintext, Messages.sent_at_ms, Messages.delivered_at_ms, Messages.read_at_ms, Messages.media_id, Messages.media_object_key, Messages.media_content_type, Messages.media_ciphertext_sha256, Messages.starred, Messages.reply_to_message_id, Messages.edited_at_ms FROM Messages
    |WHERE conversation_id = ?
    |ORDER BY sent_at_ms DESC
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 3) {
      bindString(0, conversationId)
      bindLong(1, limit)
      bindLong(2, offset)
    }

    override fun toString(): String = "Chat.sq:listMessagesForConversationDescPaged"
  }

  /**
   * Registers on Messages only, so the preview re-runs when messages are inserted, edited or
   * deleted, but not when only Conversations changes.
   */
  private inner class LatestMessagePreviewForConversationQuery<out T : Any>(
    public val conversationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Messages", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1861495960, """
    |SELECT plaintext, kind FROM Messages
    |WHERE conversation_id = ?
    |ORDER BY sent_at_ms DESC
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, conversationId)
    }

    override fun toString(): String = "Chat.sq:latestMessagePreviewForConversation"
  }
}
