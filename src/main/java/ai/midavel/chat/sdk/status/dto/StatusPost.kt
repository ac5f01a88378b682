package ai.midavel.chat.sdk.status.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status wire record.
 */
@Serializable
data class StatusPost(
  @SerialName("status_id") val statusId: String,
  @SerialName("author_user_id") val authorUserId: String,
  @SerialName("created_at_ms") val createdAtMs: Long,
  @SerialName("expires_at_ms") val expiresAtMs: Long,
  @SerialName("audience_recipient_device_ids")
  val audienceRecipientDeviceIds: List<String>,
  @SerialName("deleted_at_ms") val deletedAtMs: Long? = null,
  @SerialName("media_ref") val mediaRef: MediaRefWire? = null,
)
