package ai.midavel.chat.sdk.media.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Pre-signed upload URL + object key. */
@Serializable
public data class PresignUploadResponse(
    @SerialName("media_id") val mediaId: String,
    @SerialName("object_key") val objectKey: String,
    @SerialName("upload_url") val uploadUrl: String,
    @SerialName("expires_in_ms") val expiresInMs: ULong,
    @SerialName("expires_at_ms") val expiresAtMs: ULong,
)
