/*
 * Describes one media record decoded from JSON with kotlinx.serialization, mapping its snake_case
 * keys onto Kotlin properties.
 */
package ai.midavel.chat.sdk.media.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only conversation_id and completed_at_ms may be absent from the JSON, decoding to null and 0; if
 * any other key is missing, decoding fails.
 */
@Serializable
public data class MediaMetadataResponse(
    @SerialName("media_id") public val mediaId: String,
    @SerialName("owner_user_id") public val ownerUserId: String,
    @SerialName("owner_device_id") public val ownerDeviceId: String,
    @SerialName("conversation_id") public val conversationId: String? = null,
    @SerialName("kind") public val kind: String,
    @SerialName("content_type") public val contentType: String,
    @SerialName("declared_size") public val declaredSize: Long,
    @SerialName("object_key") public val objectKey: String,
    @SerialName("created_at_ms") public val createdAtMs: ULong,
    @SerialName("completed_at_ms") public val completedAtMs: ULong = 0u,
    @SerialName("expires_at_ms") public val expiresAtMs: ULong,
)
