/*
 * Holds one visible status as decoded from JSON with snake_case keys; the body stays a base64
 * string and is not decoded here.
 */
package ai.midavel.chat.sdk.status.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because mediaRef defaults to null, JSON without "media_ref" still decodes; every other field
 * must be present.
 */
@Serializable
public data class VisibleStatus(
    @SerialName("status_id") val statusId: String,
    @SerialName("author_user_id") val authorUserId: String,
    @SerialName("created_at_ms") val createdAtMs: Long,
    @SerialName("expires_at_ms") val expiresAtMs: Long,
    @SerialName("ciphertext_base64") val ciphertextBase64: String,
    @SerialName("media_ref") val mediaRef: MediaRefWire? = null,
)
