/*
 * Holds a user's profile decoded from JSON with kotlinx.serialization, mapping snake_case keys to
 * Kotlin properties, with timestamps as Long millisecond counts.
 */
package ai.midavel.chat.sdk.identity.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be absent: both timestamps then decode as null and both flags as false,
 * while the other five keys are required and decoding fails without them.
 */
@Serializable
public data class UserProfileResponse(
    @SerialName("user_id") val userId: String,
    @SerialName("phone_e164") val phoneE164: String,
    @SerialName("created_at_ms") val createdAtMs: Long,
    @SerialName("deletion_requested_at_ms") val deletionRequestedAtMs: Long? = null,
    @SerialName("language") val language: String,
    @SerialName("theme") val theme: String,
    // true when registration lock is currently set on the server.
    @SerialName("registration_lock_enabled") val registrationLockEnabled: Boolean = false,
    @SerialName("nida_verified") val nidaVerified: Boolean = false,
    @SerialName("nida_verified_at_ms") val nidaVerifiedAtMs: Long? = null,
)
