package ai.midavel.chat.sdk.status.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status inbox response.
 *
 * @property deviceId Raw `device_id` of the recipient that pulled
 *   this inbox.
 * @property posts Visible statuses, possibly empty.
 */
@Serializable
data class StatusInboxResponse(
    @SerialName("device_id") val deviceId: String,
    val posts: List<VisibleStatus>,
)
