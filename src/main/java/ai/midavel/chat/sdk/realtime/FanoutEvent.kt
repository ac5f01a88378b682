/*
 * Kotlinx-serializable record of a message fanout, listing the recipient device ids; snake_case
 * JSON keys such as message_id map to camelCase properties, while epoch and kind keep their names.
 */
package ai.midavel.chat.sdk.realtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FanoutEvent(
    @SerialName("message_id") val messageId: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_device_id") val senderDeviceId: String,
    @SerialName("recipient_device_ids") val recipientDeviceIds: List<String>,
    val epoch: ULong,
    val kind: String,
    @SerialName("created_at_ms") val createdAtMs: Long,
)
