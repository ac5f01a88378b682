/*
 * Defines the serializable request body for posting a message, mapping each Kotlin property to a
 * snake_case wire key.
 */
package ai.midavel.chat.sdk.messaging.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The epoch and kind properties keep their own names as keys, epoch is unsigned, and a missing
 * media_ref in decoded input becomes null.
 */
@Serializable
public data class PostMessageRequest(
    @SerialName("message_id") public val messageId: String,
    @SerialName("idempotency_key") public val idempotencyKey: String,
    @SerialName("conversation_id") public val conversationId: String,
    @SerialName("sender_device_id") public val senderDeviceId: String,
    public val epoch: ULong,
    public val kind: String,
    @SerialName("ciphertext_base64") public val ciphertextBase64: String,
    @SerialName("recipient_device_ids") public val recipientDeviceIds: List<String>,
    @SerialName("media_ref") public val mediaRef: MediaRef? = null,
)
