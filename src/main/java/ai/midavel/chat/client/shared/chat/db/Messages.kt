package ai.midavel.chat.client.shared.chat.db

/**
 * Cleartext message row.
 *
 * F-chat.thread.message.star (V4):
 *   * [starred] is a per-message flag.
 *     INTEGER 0/1; default 0 (un-starred). A fresh
 *     [insertMessage] query writes 12 columns and leaves this
 *     one to the column default so new inserts land un-starred.
 */
public data class Messages(
    public val id: String,
    public val conversation_id: String,
    public val sender_device_id: String,
    public val kind: String,
    public val plaintext: String,
    public val sent_at_ms: Long,
    public val delivered_at_ms: Long?,
    public val read_at_ms: Long?,
    public val media_id: String?,
    public val media_object_key: String?,
    public val media_content_type: String?,
    public val media_ciphertext_sha256: String?,
    public val starred: Long,
    /**
     * F-chat.thread.message.reply (V5): pointer to the
     * message id this row is a reply to, or NULL for top-level
     * messages. No FK because the target
     * could be deleted locally while the reply row survives.
     */
    public val reply_to_message_id: String?,
    /**
     * F-chat.thread.message.edit (V6): epoch-millis of the
     * most recent edit, or NULL when the row was never edited.
     * The bubble renders an "(edited)" suffix when this is non-null.
     */
    public val edited_at_ms: Long?,
)
