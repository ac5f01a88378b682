/*
 * Carries the reply to a room join, decoded by kotlinx.serialization from snake_case JSON keys,
 * with the LiveKit room name, server URL, participant identity and token for connecting.
 */
package ai.midavel.chat.sdk.calling.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults are optional in the JSON, so a reply without an expiry decodes
 * `expiresAtMs` as 0.
 */
@Serializable
data class JoinRoomResponse(
    @SerialName("room_id") val roomId: String,
    @SerialName("livekit_room_name") val livekitRoomName: String,
    @SerialName("livekit_server_url") val livekitServerUrl: String,
    @SerialName("participant_identity") val participantIdentity: String,
    val token: String,
    @SerialName("expires_at_ms") val expiresAtMs: Long = 0,
    @SerialName("bandwidth_profile") val bandwidthProfile: String = "",
    @SerialName("bandwidth_caps") val bandwidthCaps: BandwidthCaps = BandwidthCaps(),
)
