/*
 * Serializable response that pairs a media id with its download URL and an expiry time in
 * milliseconds, held as ULong.
 */
package ai.midavel.chat.sdk.media.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DownloadUrlResponse(
  @SerialName("media_id") val mediaId: String,
  @SerialName("download_url") val downloadUrl: String,
  @SerialName("expires_in_ms") val expiresInMs: ULong,
)
