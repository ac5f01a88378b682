/*
 * Serializable inbox payload listing a device's pending fanout records, keyed by snake_case JSON
 * names.
 */
package ai.midavel.chat.sdk.messaging.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither property has a default, so decoding fails if "device_id" or "pending" is missing.
 */
@Serializable
data class InboxResponse(
    @SerialName("device_id") val deviceId: String,
    val pending: List<FanoutRecordResponse>,
)
