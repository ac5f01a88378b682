package ai.midavel.chat.sdk.status.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Viewer receipt for a status.
 */
@Serializable
data class ViewerReceiptResponse(
  @SerialName("status_id") val statusId: String,
  @SerialName("viewer_device_id") val viewerDeviceId: String,
  @SerialName("viewed_at_ms") val viewedAtMs: Long,
)
