/*
 * Holds the viewer list for one status as decoded from JSON, with the status key read from
 * "status_id".
 */
package ai.midavel.chat.sdk.status.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class ViewersResponse(
    @SerialName("status_id") val statusId: String,
    val viewers: List<ViewerReceiptResponse>,
)
