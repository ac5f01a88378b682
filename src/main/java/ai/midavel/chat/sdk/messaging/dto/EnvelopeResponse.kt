/*
 * Holds one message envelope for kotlinx.serialization, with SerialName mapping the serialized
 * snake_case keys onto these properties.
 */
package ai.midavel.chat.sdk.messaging.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only mediaRef has a default, so decoding fails when any other key is missing; the ciphertext
 * stays a Base64 string and is not decoded here.
 */
@Serializable
data class EnvelopeResponse(
    @SerialName("message_id")
    val messageId: String,
    @SerialName("conversation_id")
    val conversationId: String,
    @SerialName("sender_device_id")
    val senderDeviceId: String,
    val kind: String,
    @SerialName("ciphertext_base64")
    val ciphertextBase64: String,
    val epoch: ULong,
    @SerialName("created_at_ms")
    val createdAtMs: Long,
    @SerialName("media_ref")
    val mediaRef: MediaRef? = null,
)
