/*
 * Creates and upgrades the chat SQLite schema for SQLDelight and binds the query object to a
 * driver. A fresh database goes through create, which builds the three tables and four indexes in
 * their version-8 shape in one pass. An existing one goes through migrate, which runs one ALTER
 * step per version between its old version and the target, with any AfterVersion callbacks run
 * between those steps. The schema object holds no state, so all of it lives in the SqlDriver
 * passed to each call.
 */
package ai.midavel.chat.client.shared.chat.db.shared

import ai.midavel.chat.client.shared.chat.db.ChatQueries
import ai.midavel.chat.client.shared.chat.db.MidavelChatDatabase

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import kotlin.reflect.KClass

/**
 * The inherited transaction support and chatQueries are both built on the one driver passed here.
 */
internal class MidavelChatDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), MidavelChatDatabase {
  public override val chatQueries: ChatQueries = ChatQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // A freshly created database reports this version, and it is one past the last migration step
    // (7 to 8). A new column therefore needs three edits: this bump, a block in migrateInternal,
    // and the column in create.
    public override val version: Long
      get() = 8

    // Builds the final schema directly without running any migration step, so new installs and
    // upgraded installs match only if every column migrateInternal adds also appears here.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Messages and ConversationMembers both reference this id with ON DELETE CASCADE, so
      // deleting a conversation also removes its messages and roster when the connection enforces
      // foreign keys.
      driver.execute(null, """
          |CREATE TABLE Conversations (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    kind TEXT NOT NULL,
          |    title TEXT,
          |    peer_user_id TEXT,
          |    unread_count INTEGER NOT NULL DEFAULT 0,
          |    last_message_at_ms INTEGER,
          |    -- Review 8 R15.H1: monotonic per-row counter bumped when the
          |    -- companion ConversationMembers roster mutates. SQLite/SQLDelight
          |    -- notifier semantics fire on the parsed UPDATE target; a no-op
          |    -- self-assignment (`SET id = id`) is silently optimised by SQLite
          |    -- and skips the update hook. Bumping a real column reliably wakes
          |    -- the listConversations flow so UI consumers see the new roster.
          |    -- The column is not surfaced on the [Conversation] model — it's
          |    -- internal bookkeeping only.
          |    members_revision INTEGER NOT NULL DEFAULT 0,
          |    -- F-chat.conversation.mute: per-conversation notification mute
          |    -- flag. Surfaced into [Conversation.muted] on read. P06 push will
          |    -- consult this before scheduling a local notification for the
          |    -- conversation, so the user can silence a noisy group without
          |    -- toggling the global Notifications-pane master.
          |    -- Stored as INTEGER 0/1 (SQLite has no native BOOLEAN); the
          |    -- SqlDelight adapter maps to Boolean on the data class.
          |    muted INTEGER NOT NULL DEFAULT 0,
          |    -- F-chat.conversation.archive: per-conversation "archived"
          |    -- flag. Surfaced into [Conversation.archived] on read. The
          |    -- chat list filters archived rows out of the default view; a
          |    -- future Settings → Archived chats slice will surface them.
          |    -- Stored as INTEGER 0/1 (no native BOOLEAN in SQLite).
          |    archived INTEGER NOT NULL DEFAULT 0,
          |    -- F-chat.conversation.pin (V3 migration `3.sqm`):
          |    -- per-conversation pin flag. Pinned rows sort above the
          |    -- rest of the chat list (sticky at the top regardless of
          |    -- lastMessageAtMs) — WhatsApp / Telegram-style "pin to
          |    -- top" affordance. Local-only; the server-side fanout
          |    -- subject is unaffected and P06 push does NOT consult this
          |    -- field. Same INTEGER 0/1 encoding as `muted`/`archived`.
          |    pinned INTEGER NOT NULL DEFAULT 0,
          |    -- F-chat.conversation.mute-duration (V7 migration `7.sqm`):
          |    -- optional epoch-millis expiry for a TEMPORARY mute.
          |    -- See `7.sqm` for the full state machine; in short:
          |    --   muted = 1, muted_until_ms IS NULL  → permanent mute
          |    --   muted = 1, muted_until_ms IS NOT NULL → temporary
          |    --     mute until wall-clock crosses muted_until_ms
          |    --   muted = 0 → not muted (regardless of column value).
          |    -- INTEGER epoch-millis, NULL for "no expiry". Existing
          |    -- pre-V7 rows are NULL after the migration (no temporary
          |    -- mutes were possible before this slice).
          |    muted_until_ms INTEGER
          |)
          """.trimMargin(), 0)
      // Columns are in their final order here, while upgraded databases have the ALTER-added
      // columns appended at the end; queries that name their columns read the same data either
      // way.
      driver.execute(null, """
          |CREATE TABLE Messages (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    conversation_id TEXT NOT NULL,
          |    sender_device_id TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    plaintext TEXT NOT NULL,
          |    sent_at_ms INTEGER NOT NULL,
          |    delivered_at_ms INTEGER,
          |    read_at_ms INTEGER,
          |    media_id TEXT,
          |    media_object_key TEXT,
          |    media_content_type TEXT,
          |    media_ciphertext_sha256 TEXT,
          |    -- F-chat.thread.message.star (V4): per-message "starred" flag.
          |    -- INTEGER 0/1 — same encoding pattern as the conversation-level
          |    -- muted / archived / pinned flags. Default 0 (un-starred) so a
          |    -- fresh insert (which goes through the explicit-12-column
          |    -- insertMessage query and does NOT mention this column) leaves
          |    -- the row un-starred.
          |    starred INTEGER NOT NULL DEFAULT 0,
          |    -- F-chat.thread.message.reply (V5): pointer to the target
          |    -- message id when the user picked Reply on a bubble before
          |    -- sending. NULL for messages that are not replies. No FK on
          |    -- Messages(id) — the target might be deleted locally while
          |    -- the reply survives, and a future inbound reply to a
          |    -- message the user never received should still persist (the
          |    -- UI falls back to a generic "Replying to a message" preview
          |    -- when the id doesn't resolve in the current cache).
          |    reply_to_message_id TEXT,
          |    -- F-chat.thread.message.edit (V6): epoch-millis of the most
          |    -- recent edit. NULL means "never edited"; non-null means
          |    -- the bubble renders an "(edited)" suffix + carries the
          |    -- timestamp for a future edit-history surface. Local-only
          |    -- until the F-chat.thread.message.edit.wire follow-up lands
          |    -- the corresponding PostMessageEditRequest.
          |    edited_at_ms INTEGER,
          |    FOREIGN KEY (conversation_id) REFERENCES Conversations(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The composite primary key makes each (conversation_id, user_id) pair unique, so inserting
      // the same member twice fails on the constraint.
      driver.execute(null, """
          |CREATE TABLE ConversationMembers (
          |    conversation_id TEXT NOT NULL,
          |    user_id TEXT NOT NULL,
          |    PRIMARY KEY (conversation_id, user_id),
          |    FOREIGN KEY (conversation_id) REFERENCES Conversations(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Lets lookups by peer_user_id avoid a full scan of Conversations.
      driver.execute(null, "CREATE INDEX conversations_peer_idx ON Conversations(peer_user_id)", 0)
      driver.execute(null, "CREATE INDEX messages_conversation_idx ON Messages(conversation_id)", 0)
      // Keeps each conversation's rows ordered by sent_at_ms, serving queries that filter by
      // conversation and sort or range on send time.
      driver.execute(null, "CREATE INDEX messages_sent_at_idx ON Messages(conversation_id, sent_at_ms)", 0)
      driver.execute(null,
          """
          |CREATE INDEX conversation_members_conversation_idx
          |    ON ConversationMembers(conversation_id)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Example: with oldVersion 3, newVersion 8 and one callback at afterVersion 5,
    // migrateInternal(3, 6) adds pinned, starred and reply_to_message_id. The callback then runs
    // against the version-6 tables. Finally, migrateInternal(6, 8) adds edited_at_ms and
    // muted_until_ms.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Marks how far the tables have been upgraded, so each step range starts where the last one
      // ended and no ALTER runs twice.
      var lastVersion = oldVersion
      // Callbacks outside [oldVersion, newVersion) are dropped, and sorting keeps the steps
      // ascending whatever order the callbacks were passed in. When a second callback has the same
      // afterVersion, its step range is empty, so only its block runs.
      callbacks.filter { callback ->
        oldVersion <= callback.afterVersion && callback.afterVersion < newVersion
      }.sortedBy { callback ->
        callback.afterVersion
      }.forEach { callback ->
        migrateInternal(driver, lastVersion,
            callback.afterVersion + 1)
        // The callback sees the schema exactly at version afterVersion + 1, before any later
        // column exists.
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Runs the steps after the last callback, or the whole range when no callback applies.
      if (lastVersion < newVersion) migrateInternal(driver, lastVersion, newVersion)
      return QueryResult.Unit
    }

    // Runs each step N to N+1 for oldVersion <= N < newVersion, in ascending order. SQLite rejects
    // adding a column that already exists, so oldVersion must be the real current version.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Step 1 to 2: existing messages read the three new media columns as NULL.
      if (oldVersion <= 1 && newVersion > 1) {
      driver.execute(null, "ALTER TABLE Messages ADD COLUMN media_object_key TEXT", 0)

      driver.execute(null, "ALTER TABLE Messages ADD COLUMN media_content_type TEXT", 0)

      driver.execute(null, "ALTER TABLE Messages ADD COLUMN media_ciphertext_sha256 TEXT", 0)

      }
      // Step 2 to 3 adds media_id on its own, so on upgraded tables it comes after the other media
      // columns.
      if (oldVersion <= 2 && newVersion > 2) {
      driver.execute(null, "ALTER TABLE Messages ADD COLUMN media_id TEXT", 0)

      }
      // SQLite adds a NOT NULL column only with a non-null default, so existing conversations
      // become unpinned (0).
      if (oldVersion <= 3 && newVersion > 3) {
      driver.execute(null,
          "ALTER TABLE Conversations ADD COLUMN pinned INTEGER NOT NULL DEFAULT 0", 0)

      }
      // The same NOT NULL DEFAULT 0 rule applies here, so every existing message reads as
      // un-starred.
      if (oldVersion <= 4 && newVersion > 4) {
      driver.execute(null,
          "ALTER TABLE Messages ADD COLUMN starred INTEGER NOT NULL DEFAULT 0", 0)

      }
      // Existing messages get NULL here, meaning they are not replies.
      if (oldVersion <= 5 && newVersion > 5) {
      driver.execute(null, "ALTER TABLE Messages ADD COLUMN reply_to_message_id TEXT", 0)

      }
      // Existing messages get NULL here, meaning they were never edited.
      if (oldVersion <= 6 && newVersion > 6) {
      driver.execute(null, "ALTER TABLE Messages ADD COLUMN edited_at_ms INTEGER", 0)

      }
      // Last step, which reaches version 8. Existing mutes get NULL here, which the column comment
      // defines as a permanent mute while muted is 1.
      if (oldVersion <= 7 && newVersion > 7) {
      driver.execute(null, "ALTER TABLE Conversations ADD COLUMN muted_until_ms INTEGER", 0)

      }
      return QueryResult.Unit
    }
  }
}

/**
 * Top-level extension accessors for the generated database: expose the schema of
 * `MidavelChatDatabaseImpl` and build a new instance on a given [SqlDriver].
 */
public val KClass<MidavelChatDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = MidavelChatDatabaseImpl.Schema

/**
 * Nothing is cached, so each call gets its own implementation and ChatQueries.
 */
public fun KClass<MidavelChatDatabase>.newInstance(driver: SqlDriver): MidavelChatDatabase =
    MidavelChatDatabaseImpl(driver)
