/*
 * Maps media references to snake_case JSON; decoding needs object_key and content_type, while
 * media_id and ciphertext_sha256 default to null when absent.
 */
package ai.midavel.chat.sdk.messaging.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class MediaRef(
    @SerialName("media_id") val mediaId: String? = null,
    @SerialName("object_key") val objectKey: String,
    @SerialName("content_type") val contentType: String,
    /** SHA-256 digest of the ciphertext. */
    @SerialName("ciphertext_sha256") val ciphertextSha256: String? = null,
)
