/*
 * Holds the fields of a room-creation request, which kotlinx.serialization maps to snake_case JSON
 * keys; `kind` keeps its own name as its key.
 */
package ai.midavel.chat.sdk.calling.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields left at their defaults are left out of the encoded output unless the Json instance
 * enables encodeDefaults.
 */
@Serializable
data class CreateRoomRequest(
    @SerialName("room_id") val roomId: String,
    @SerialName("conversation_id") val conversationId: String,
    val kind: String,
    @SerialName("participant_devices") val participantDevices: List<String> = emptyList(),
    @SerialName("ttl_ms") val ttlMs: Long = 0,
    @SerialName("bandwidth_profile") val bandwidthProfile: String = "",
)
