/*
 * Serializes one receipt timestamp, at_ms, as an unsigned 64-bit JSON number.
 */
package ai.midavel.chat.sdk.messaging.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class MessageReceiptRequest(
    @SerialName("at_ms") val atMs: ULong,
)
