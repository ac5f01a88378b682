package ai.midavel.chat.sdk.identity

import ai.midavel.chat.sdk.identity.dto.CompleteDeviceLinkRequest
import ai.midavel.chat.sdk.identity.dto.DeviceLinkCeremonyResponse
import ai.midavel.chat.sdk.identity.dto.DeviceResponse
import ai.midavel.chat.sdk.identity.dto.StartDeviceLinkRequest
import ai.midavel.chat.sdk.identity.dto.UserProfileResponse
import ai.midavel.chat.sdk.transport.Endpoints
import ai.midavel.chat.sdk.transport.MidavelChatHttpClient
import io.ktor.http.HttpMethod

/**
 * Thin Ktor client over midavel-identity. Carries:
 *  - Device roster lookups (active enrolled devices)
 *  - Account read + deletion request / cancellation
 *  - Device-link ceremony (multi-device pairing)
 *
 * Every call attaches a `Bearer` token from the configured `TokenProvider`
 * unless the request is marked unauthenticated.
 */
open class IdentityClient(
    private val http: MidavelChatHttpClient,
) {
    /**
     * List ACTIVE enrolled devices for [userId].
     */
    open suspend fun listDevicesFor(userId: String): List<DeviceResponse> =
        http.getAuthenticated(Endpoints.Identity.activeDevices(userId))

    /**
     * Returns the same UserProfileResponse shape that the deletion request and cancel calls
     * return.
     */
    open suspend fun getProfile(userId: String): UserProfileResponse =
        http.getAuthenticated(Endpoints.Identity.account(userId))

    /**
     * Revoke a specific device. Returns the revoked device row.
     */
    open suspend fun revokeDevice(userId: String, deviceId: String): DeviceResponse =
        http.execute(Endpoints.Identity.revokeDevice(userId, deviceId)) {
            // The method is set here because this endpoint is reached through execute rather than
            // a typed helper. The body is decoded as DeviceResponse, the revoked device row.
            method = HttpMethod.Delete
        }

    /**
     * Request deletion of the account (POST on the deletion-request endpoint).
     */
    open suspend fun requestAccountDeletion(userId: String): UserProfileResponse =
        http.execute(Endpoints.Identity.deletionRequest(userId)) {
            // Request and cancel share the deletion-request path, so this method is the only thing
            // telling them apart. Changing it to Delete would cancel a pending deletion instead of
            // requesting one.
            method = HttpMethod.Post
        }

    /**
     * Cancel a pending deletion (DELETE on the deletion-request endpoint).
     */
    open suspend fun cancelAccountDeletion(userId: String): UserProfileResponse =
        http.execute(Endpoints.Identity.deletionRequest(userId)) {
            // This must stay Delete. The POST to the same path in requestAccountDeletion is what
            // starts a deletion, so a Post here would request the deletion this call is meant to
            // cancel.
            method = HttpMethod.Delete
        }

    /**
     * Start a device-link ceremony:
     *   POST /identity/v1/identity/device-links
     *
     * Caller is the PRIMARY device.
     */
    open suspend fun startDeviceLink(
        userId: String,
        primaryDeviceId: String,
        targetDeviceId: String,
        linkCodeHash: String,
        ttlMs: Long? = null,
    ): DeviceLinkCeremonyResponse =
        http.postAuthenticated(
            "/identity/v1/identity/device-links",
            StartDeviceLinkRequest(
                userId = userId,
                primaryDeviceId = primaryDeviceId,
                targetDeviceId = targetDeviceId,
                linkCodeHash = linkCodeHash,
                ttlMs = ttlMs,
            ),
        )

    /**
     * Complete a device-link ceremony:
     *   POST /identity/v1/identity/device-links/complete
     *
     * Caller is the just-paired TARGET device.
     */
    open suspend fun completeDeviceLink(
        linkCodeHash: String,
        targetDeviceId: String,
    ): DeviceLinkCeremonyResponse =
        http.postAuthenticated(
            "/identity/v1/identity/device-links/complete",
            CompleteDeviceLinkRequest(
                linkCodeHash = linkCodeHash,
                targetDeviceId = targetDeviceId,
            ),
        )
}
