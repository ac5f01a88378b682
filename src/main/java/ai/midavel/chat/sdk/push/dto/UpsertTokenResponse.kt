/*
 * Serializable reply echoing user, device and provider plus millisecond registration time; a
 * missing revoked_at_ms key decodes as 0L through its default.
 */
package ai.midavel.chat.sdk.push.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class UpsertTokenResponse(
    @SerialName("user_id") val userId: String,
    @SerialName("device_id") val deviceId: String,
    val provider: String,
    @SerialName("registered_at_ms") val registeredAtMs: Long,
    @SerialName("revoked_at_ms") val revokedAtMs: Long = 0L,
)
