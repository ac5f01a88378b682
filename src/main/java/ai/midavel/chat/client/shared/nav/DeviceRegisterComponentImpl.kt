package ai.midavel.chat.client.shared.nav

import ai.midavel.chat.client.shared.crypto.DeviceFactory
import ai.midavel.chat.client.shared.crypto.PersistedDeviceStore
import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.sdk.auth.AuthClient
import ai.midavel.chat.sdk.auth.dto.AccountResponse
import ai.midavel.chat.sdk.auth.dto.MintSessionTokenRequest
import ai.midavel.chat.sdk.auth.dto.OtpCompletionTicketResponse
import ai.midavel.chat.sdk.auth.dto.RegisterDeviceRequest
import ai.midavel.chat.sdk.internal.encodeKeyMaterial
import ai.midavel.chat.sdk.session.SessionSnapshot
import ai.midavel.chat.sdk.session.SessionStore

import com.arkivanov.decompose.ComponentContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * Real implementation of [DeviceRegisterComponent].
 *
 * Performs the device-registration-then-session-mint flow on [start]:
 *
 *  1. Generate a per-device id via [deviceIdFactory].
 *  2. Materialise a [ai.midavel.chat.client.shared.crypto.Device] via
 *     [deviceFactory.createDevice] and create its key package.
 *  3. `authClient.registerDevice(...)` — publishes the public key
 *     material for the device.
 *  4. `authClient.mintSessionToken(MintSessionTokenRequest(...))` —
 *     exchanges the completion ticket for a session token bound to
 *     (userId, deviceId).
 *  5. `persistedDeviceStore.save(deviceId, signingKeyBytes)`.
 *  6. `sessionStore.persist(snapshot)`.
 *  7. Call [onRegistered].
 *
 * The coroutine is launched into the injected [scope].
 */
class DeviceRegisterComponentImpl(
    componentContext: ComponentContext,
    private val deviceFactory: DeviceFactory,
    private val authClient: AuthClient,
    private val sessionStore: SessionStore,
    private val persistedDeviceStore: PersistedDeviceStore,
    private val scope: CoroutineScope,
    private val logger: SanitisingLogger,
    private val account: AccountResponse,
    private val ticket: OtpCompletionTicketResponse,
    private val isPrimaryDevice: Boolean,
    private val onRegistered: () -> Unit,
    private val deviceIdFactory: () -> String = ::generateDeviceId,
    private val sessionTokenTtlMs: Long = DEFAULT_SESSION_TTL_MS,
) : DeviceRegisterComponent,
    ComponentContext by componentContext {

    private val stepState = MutableStateFlow<OnboardingStepUiState>(OnboardingStepUiState.Idle)

    override val state: StateFlow<OnboardingStepUiState> = stepState.asStateFlow()

    init {
        // Registration begins as soon as the component is constructed. Later start() calls rerun
        // it only after this run has left Submitting.
        start()
    }

    /**
     * Launch device registration into [scope]; ignored while a run is
     * already submitting. On success (or failure) it updates [stepState].
     */
    override fun start() {
        // This guard prevents a second concurrent run. Submitting is set synchronously before
        // launching, so a repeated start() is ignored until the coroutine ends. After Success or a
        // failure state, start() runs the whole flow again.
        if (stepState.value is OnboardingStepUiState.Submitting) return
        stepState.value = OnboardingStepUiState.Submitting
        scope.launch {
            // An exception from any step, including onRegistered, lands in onFailure. Nothing is
            // persisted if registration or minting throws, because saving happens only after both
            // return.
            runCatching {
                    // A fresh id is drawn on every run, so a retry registers a new device id
                    // rather than reusing the one from a failed attempt.
                    val deviceId = deviceIdFactory()
                    val device = deviceFactory.createDevice(account.userId)
                    val keyPackage = device.createKeyPackage()
                    // 1) Register the device's public key material.
                    authClient.registerDevice(
                        RegisterDeviceRequest(
                            userId = account.userId,
                            deviceId = deviceId,
                            publicIdentityKey = encodeKeyMaterial(device.identityPublicKey),
                            publicSigningKey = encodeKeyMaterial(device.signaturePublicKey),
                            mlsKeyPackageRef = encodeKeyMaterial(keyPackage.ref),
                            mlsKeyPackage = encodeKeyMaterial(keyPackage.bytes),
                            isPrimary = isPrimaryDevice,
                        ),
                    )
                    // 2) Mint a session token bound to (userId, deviceId).
                    val tokenResponse = authClient.mintSessionToken(
                        MintSessionTokenRequest(
                            ticketB64 = ticket.ticket,
                            userId = account.userId,
                            deviceId = deviceId,
                            ttlMs = sessionTokenTtlMs,
                        ),
                    )
                    // 3) Persist the device's signing key.
                    persistedDeviceStore.save(deviceId, device.signingKeyBytes())
                    // 4) Persist the session snapshot.
                    sessionStore.persist(
                        SessionSnapshot(
                            token = tokenResponse.token,
                            tokenId = tokenResponse.tokenId,
                            userId = tokenResponse.userId,
                            deviceId = tokenResponse.deviceId,
                            issuedAtMs = tokenResponse.issuedAtMs,
                            expiresAtMs = tokenResponse.expiresAtMs,
                        ),
                    )
                    // Only the random device id is logged. Key material and the token stay out of
                    // the log.
                    logger.info("DeviceRegister succeeded", listOf(LogField.Safe("deviceId", deviceId)))
                    // This is called before stepState becomes Success. If it throws, the state is
                    // mapped as a failure even though the session is already persisted.
                    onRegistered()
                }
                .fold(
                    onSuccess = { stepState.value = OnboardingStepUiState.Success },
                    onFailure = { t ->
                        // log the error class name only — never the
                        // exception message.
                        logger.warn("DeviceRegister failed", listOf(LogField.Safe("errorType", t::class.simpleName ?: "unknown")))
                        stepState.value = mapAuthErrorState(t)
                    },
                )
        }
    }

    /**
     * DEFAULT_SESSION_TTL_MS = 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private companion object {
        /** Default 7-day session-token TTL. */
        const val DEFAULT_SESSION_TTL_MS: Long = 7L * 24 * 60 * 60 * 1000

        private const val DEVICE_ID_BYTES: Int = 16

        /**
         * Generate a per-device id from 16 random bytes (hex-encoded
         * to a 32-char string).
         */
        fun generateDeviceId(): String {
            val bytes = Random.nextBytes(DEVICE_ID_BYTES)
            // Masking with 0xFF keeps negative bytes in 0..255, so both nibble indexes fall in
            // 0..15. Byte -1 becomes "ff" and byte 10 becomes "0a".
            return bytes.joinToString(separator = "") { byte ->
                val unsigned = byte.toInt() and 0xFF
                "${HEX[unsigned ushr 4]}${HEX[unsigned and 0x0F]}"
            }
        }

        private const val HEX = "0123456789abcdef"
    }
}
