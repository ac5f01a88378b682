/*
 * Wraps the identity endpoints for OTP sign-in, device registration and session-token minting and
 * revocation. Each method forwards to MidavelChatHttpClient.postUnauthenticated with a fixed or
 * built path, and the four non-revoke methods return its result as their declared type. The class
 * keeps no state between calls.
 */
package ai.midavel.chat.sdk.auth

import ai.midavel.chat.sdk.auth.dto.AccountResponse
import ai.midavel.chat.sdk.auth.dto.CompleteOtpChallengeRequest
import ai.midavel.chat.sdk.auth.dto.DeviceRegistration
import ai.midavel.chat.sdk.auth.dto.IssuedSessionTokenResponse
import ai.midavel.chat.sdk.auth.dto.MintSessionTokenRequest
import ai.midavel.chat.sdk.auth.dto.RegisterDeviceRequest
import ai.midavel.chat.sdk.auth.dto.StartOtpChallengeRequest
import ai.midavel.chat.sdk.auth.dto.StartOtpChallengeResponse
import ai.midavel.chat.sdk.transport.Endpoints
import ai.midavel.chat.sdk.transport.MidavelChatHttpClient

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Auth + device lifecycle + session-token mint/revoke.
 */
open class AuthClient(
    private val http: MidavelChatHttpClient,
) {
    /**
     * The type argument of postUnauthenticated is inferred from the declared return type here and
     * in the next three methods.
     */
    suspend fun startOtpChallenge(request: StartOtpChallengeRequest): StartOtpChallengeResponse =
        http.postUnauthenticated("/identity/v1/identity/otp/challenges", request)

    suspend fun completeOtpChallenge(request: CompleteOtpChallengeRequest): AccountResponse =
        http.postUnauthenticated("/identity/v1/identity/otp/complete", request)

    suspend fun registerDevice(request: RegisterDeviceRequest): DeviceRegistration =
        http.postUnauthenticated("/identity/v1/identity/devices", request)

    /**
     * Unlike the three calls above, this path has no identity prefix.
     */
    suspend fun mintSessionToken(request: MintSessionTokenRequest): IssuedSessionTokenResponse =
        http.postUnauthenticated("/v1/auth/session-tokens", request)

    /**
     * The path comes from Endpoints.Identity.revokeSessionToken with tokenId, and the body is an
     * empty JSON object.
     */
    open suspend fun revokeSessionToken(tokenId: String) {
        // The response body is decoded but not used.
        val response: JsonElement =
            http.postUnauthenticated(Endpoints.Identity.revokeSessionToken(tokenId), JsonObject(emptyMap()))
    }
}
