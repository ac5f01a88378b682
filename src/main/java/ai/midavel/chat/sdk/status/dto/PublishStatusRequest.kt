package ai.midavel.chat.sdk.status.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to publish a status. The status record itself is already
 * sealed by the caller; this request carries it plus the audience
 * that may decrypt.
 *
 * @property statusId Opaque identifier the publisher generated for
 *   this status.
 * @property audience Per-device wrapped key entries.
 * @property createdAtMs Optional `created_at` snapshot in milliseconds.
 */
@Serializable
data class PublishStatusRequest(
    @SerialName("status_id") val statusId: String,
    val audience: List<PublishAudienceEntry>,
    @SerialName("created_at_ms") val createdAtMs: Long? = null,
    /**
     * Optional media blob pointer.
     */
    @SerialName("media_ref") val mediaRef: MediaRefWire? = null,
)
