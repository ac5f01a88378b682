/*
 * Serializable request body that carries one hex string under the JSON key sha256_ciphertext_hex.
 */
package ai.midavel.chat.sdk.media.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompleteUploadRequest(
  @SerialName("sha256_ciphertext_hex") val sha256CiphertextHex: String,
)
