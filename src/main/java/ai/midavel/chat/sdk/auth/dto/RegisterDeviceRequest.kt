/*
 * Request body that registers a device's public keys and MLS key package for a user, with each
 * property mapped to its snake_case JSON name.
 */
package ai.midavel.chat.sdk.auth.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only pushTokenRef has a default (null); every other property, including isPrimary, must be
 * passed.
 */
@Serializable
data class RegisterDeviceRequest(
    @SerialName("user_id") val userId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("public_identity_key") val publicIdentityKey: String,
    @SerialName("public_signing_key") val publicSigningKey: String,
    @SerialName("mls_key_package_ref") val mlsKeyPackageRef: String,
    @SerialName("mls_key_package") val mlsKeyPackage: String,
    @SerialName("push_token_ref") val pushTokenRef: String? = null,
    @SerialName("is_primary") val isPrimary: Boolean,
)
