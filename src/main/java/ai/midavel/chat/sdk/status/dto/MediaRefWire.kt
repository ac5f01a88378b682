/*
 * Serializable reference to stored encrypted media (object key, ciphertext SHA-256, unsigned byte
 * length, content type), mapped to snake_case field names.
 */
package ai.midavel.chat.sdk.status.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaRefWire(
    @SerialName("object_key") val objectKey: String,
    @SerialName("ciphertext_sha256") val ciphertextSha256: String,
    @SerialName("byte_length") val byteLength: ULong,
    @SerialName("content_type") val contentType: String,
)
