package ai.midavel.chat.sdk.calling.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Room handle returned when a call room is created, together with the
// participant devices of the room and its bandwidth envelope.

@Serializable
data class CreateRoomResponse(
    @SerialName("room_id") val roomId: String,
    @SerialName("livekit_room_name") val livekitRoomName: String,
    @SerialName("livekit_server_url") val livekitServerUrl: String,
    @SerialName("conversation_id") val conversationId: String,
    // Kept as a plain String rather than an enum.
    @SerialName("kind") val kind: String,
    @SerialName("participant_devices") val participantDevices: List<String> = emptyList(),
    @SerialName("e2ee_required") val e2eeRequired: Boolean = true,
    // Timestamps in ms since epoch; 0 when absent from the payload.
    @SerialName("created_at_ms") val createdAtMs: Long = 0L,
    @SerialName("expires_at_ms") val expiresAtMs: Long = 0L,
    @SerialName("bandwidth_profile") val bandwidthProfile: String = "",
    @SerialName("bandwidth_caps") val bandwidthCaps: BandwidthCaps = BandwidthCaps(),
)
