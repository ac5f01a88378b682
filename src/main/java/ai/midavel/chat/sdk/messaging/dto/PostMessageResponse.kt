/*
 * Carries a message id and its list of fanout records, decoded with kotlinx.serialization.
 */
package ai.midavel.chat.sdk.messaging.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key message_id maps onto messageId.
 */
@Serializable
public data class PostMessageResponse(
    @SerialName("message_id")
    public val messageId: String,
    public val fanout: List<FanoutRecordResponse>,
)
