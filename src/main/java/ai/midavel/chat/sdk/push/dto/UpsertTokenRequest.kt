/*
 * Serializable body carrying user, device, provider and token reference, with snake_case JSON keys
 * mapped to camelCase properties through SerialName.
 */
package ai.midavel.chat.sdk.push.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class UpsertTokenRequest(
    @SerialName("user_id") val userId: String,
    @SerialName("device_id") val deviceId: String,
    val provider: String,
    @SerialName("token_ref") val tokenRef: String,
)
