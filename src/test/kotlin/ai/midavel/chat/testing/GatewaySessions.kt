package ai.midavel.chat.testing

import ai.midavel.chat.client.shared.crypto.Device
import ai.midavel.chat.sdk.auth.AuthClient
import ai.midavel.chat.sdk.auth.dto.CompleteOtpChallengeRequest
import ai.midavel.chat.sdk.auth.dto.MintSessionTokenRequest
import ai.midavel.chat.sdk.auth.dto.RegisterDeviceRequest
import ai.midavel.chat.sdk.auth.dto.StartOtpChallengeRequest
import ai.midavel.chat.client.shared.crypto.UniFfiDeviceFactory
import ai.midavel.chat.sdk.session.SessionSnapshot
import ai.midavel.chat.sdk.transport.MidavelChatHttpClient
import ai.midavel.chat.stubs.gateway.StandInGateway
import java.util.Base64
import java.util.UUID

/** A device signed in on the stand-in gateway: its session and MLS device. */
class SignedInDevice(val session: SessionSnapshot, val device: Device) {
    /** An SDK HTTP client that authenticates as this device. */
    fun http(gateway: StandInGateway) = MidavelChatHttpClient(gateway.baseUrl, { session.token })
}

/**
 * Signs [phone] in through the SDK the way onboarding does: OTP challenge, the code the server
 * printed, device registration with a fresh MLS key package, session token.
 */
suspend fun StandInGateway.signIn(phone: String): SignedInDevice {
    val auth = AuthClient(MidavelChatHttpClient(baseUrl, { null }))
    val challenge = auth.startOtpChallenge(StartOtpChallengeRequest(phone))
    val account = auth.completeOtpChallenge(CompleteOtpChallengeRequest(challenge.challengeId, lastOtpFor(phone)!!))
    val device = UniFfiDeviceFactory().createDevice(account.userId)
    val keyPackage = device.createKeyPackage()
    val deviceId = UUID.randomUUID().toString().replace("-", "")
    val b64 = Base64.getEncoder()
    auth.registerDevice(
        RegisterDeviceRequest(
            userId = account.userId,
            deviceId = deviceId,
            publicIdentityKey = b64.encodeToString(device.identityPublicKey),
            publicSigningKey = b64.encodeToString(device.signaturePublicKey),
            mlsKeyPackageRef = b64.encodeToString(keyPackage.ref),
            mlsKeyPackage = b64.encodeToString(keyPackage.bytes),
            isPrimary = true,
        ),
    )
    val token = auth.mintSessionToken(
        MintSessionTokenRequest(account.otpCompletionTicket!!.ticket, account.userId, deviceId, 3_600_000L),
    )
    return SignedInDevice(
        SessionSnapshot(token.token, token.tokenId, token.userId, token.deviceId, token.issuedAtMs, token.expiresAtMs),
        device,
    )
}
