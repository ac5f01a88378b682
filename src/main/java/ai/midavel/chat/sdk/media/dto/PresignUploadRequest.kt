package ai.midavel.chat.sdk.media.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request to presign a media upload. */
@Serializable
data class PresignUploadRequest(
    @SerialName("media_id") val mediaId: String,
    @SerialName("conversation_id") val conversationId: String,
    val kind: String,
    @SerialName("content_type") val contentType: String,
    @SerialName("declared_size") val declaredSize: Long,
    @SerialName("upload_ttl_ms") val uploadTtlMs: ULong = 0u,
    @SerialName("authorized_device_ids") val authorizedDeviceIds: List<String> = emptyList(),
    @SerialName("retention_ms") val retentionMs: ULong = 0u,
)
