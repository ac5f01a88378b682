package ai.midavel.chat.sdk.messaging.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A pending message for one recipient device.
 *
 * Carries no ciphertext, only the identifiers of the message and its conversation
 * plus the delivery and read timestamps, if any.
 */
@Serializable
public data class FanoutRecordResponse(
    @SerialName("message_id") val messageId: String,
    @SerialName("recipient_device_id") val recipientDeviceId: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("delivered_at_ms") val deliveredAtMs: Long? = null,
    @SerialName("read_at_ms") val readAtMs: Long? = null,
)
