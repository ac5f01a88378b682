package ai.midavel.chat.client.shared.nav.settings.devices

import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.multidevice.LinkCodeGenerator
import ai.midavel.chat.client.shared.multidevice.LinkCodeHasher
import ai.midavel.chat.client.shared.ui.settings.devices.devicesErrorMessageLinkStartFailed
import ai.midavel.chat.client.shared.ui.settings.devices.devicesErrorMessageNoSession
import ai.midavel.chat.sdk.identity.IdentityClient
import ai.midavel.chat.sdk.identity.dto.DeviceResponse
import ai.midavel.chat.sdk.session.SessionStore
import ai.midavel.chat.sdk.transport.MidavelChatHttpException
import com.arkivanov.decompose.ComponentContext
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * Settings component for the signed-in user's devices: lists and revokes devices, and drives the
 * device-link ceremony (start + poll for a new device, or complete a link with a typed code).
 * Clock, poll cadence, link TTL and the link-code hasher are injectable for tests.
 */
class DevicesSettingsComponentImpl(
    componentContext: ComponentContext,
    private val sessionStore: SessionStore,
    private val identityClient: IdentityClient,
    private val scope: CoroutineScope,
    private val clock: Clock = Clock.System,
    private val logger: SanitisingLogger,
    // Poll cadence and link TTL, defaulting to 5s / 15min.
    private val pollIntervalMs: Long = DEFAULT_POLL_INTERVAL_MS,
    private val linkTtlMs: Long = DEFAULT_LINK_TTL_MS,
    // Hashes the link code before it is sent, both when starting and when completing a link.
    private val hashLinkCode: (String) -> String = LinkCodeHasher::hash,
) : DevicesSettingsComponent, ComponentContext by componentContext {

    /**
     * The state starts as Loading and stays there until refresh() is called.
     */
    private val stateHolder = MutableStateFlow<DevicesUiState>(DevicesUiState.Loading)
    override val state: StateFlow<DevicesUiState> = stateHolder.asStateFlow()

    /**
     * Re-fetch the device inventory for the signed-in user. Any failure other than
     * cancellation becomes a retryable generic Error.
     */
    override suspend fun refresh() {
        // Loading is set before the session check, so any link or dialog state is left even when
        // the user is signed out.
        stateHolder.value = DevicesUiState.Loading
        val session = sessionStore.current()
        if (session == null) {
            stateHolder.value = DevicesUiState.Error("Not signed in", false)
            return
        }
        // runCatching also catches CancellationException, so the failure branch rethrows it to
        // keep cancellation intact.
        runCatching {
            identityClient.listDevicesFor(session.userId)
        }.fold(
            onSuccess = { rows ->
                stateHolder.value = DevicesUiState.Ready(
                    devices = rows.toRows(session.deviceId),
                )
            },
            onFailure = { t ->
                if (t is CancellationException) throw t
                stateHolder.value = DevicesUiState.Error(
                    "Couldn't load devices",
                    true,
                )
            },
        )
    }

    /**
     * A row is flagged current only when its id equals the session's device id.
     */
    private fun List<DeviceResponse>.toRows(currentDeviceId: String): List<DeviceRow> =
        map { dev ->
            DeviceRow(
                dev.deviceId,
                null,
                dev.isPrimary,
                dev.deviceId == currentDeviceId,
                dev.registeredAtMs,
            )
        }

    /**
     * Revoke a device by identifier. Refuses the current device.
     */
    override suspend fun revoke(deviceId: String) {
        val session = sessionStore.current() ?: run {
            stateHolder.value = DevicesUiState.Error("Not signed in", false)
            return
        }
        // The current device is refused locally, before any request is sent.
        if (deviceId == session.deviceId) {
            stateHolder.value = DevicesUiState.Error(
                "Cannot revoke current device",
                false,
            )
            return
        }
        val result = runCatching { identityClient.revokeDevice(session.userId, deviceId) }
        result.fold(
            onSuccess = {
                // Optimistic client-side drop on the rendered Ready list, then refresh.
                val current = stateHolder.value
                if (current is DevicesUiState.Ready) {
                    // The optimistic drop applies only when Ready is shown. The refresh below then
                    // resets the state to Loading, so the trimmed list shows only briefly.
                    stateHolder.value = DevicesUiState.Ready(
                        devices = current.devices.filterNot { it.deviceId == deviceId },
                    )
                }
                runCatching { refresh() }.onFailure { if (it is CancellationException) throw it }
            },
            onFailure = { t ->
                if (t is CancellationException) throw t
                stateHolder.value = DevicesUiState.Error(
                    "Couldn't revoke device",
                    true,
                )
            },
        )
    }

    /**
     * Start the device-link ceremony: generate a link code, register its hash with the
     * identity service via [IdentityClient.startDeviceLink] using [linkTtlMs], then poll
     * until a new device appears or the ceremony expires.
     *
     * Failure modes:
     *  - no session -> [DevicesUiState.Error] (retryable=false)
     *  - start request fails -> [DevicesUiState.Error] with retryable=true
     */
    override suspend fun startLink() {
        // Idempotent while a ceremony is in flight.
        if (stateHolder.value is DevicesUiState.LinkInProgress) return
        // Snapshot the rendered device rows BEFORE mutating state -- the poller
        // diffs against this baseline to detect a genuinely-new device.
        val baseDevices = (stateHolder.value as? DevicesUiState.Ready)?.devices
            ?: (stateHolder.value as? DevicesUiState.LinkComplete)?.refreshedDevices
            ?: emptyList()
        val session = sessionStore.current()
        if (session == null) {
            stateHolder.value = DevicesUiState.Error(
                devicesErrorMessageNoSession(),
                false,
            )
            return
        }
        val codeA = LinkCodeGenerator.generate()
        // Only the hash of the code is sent; the plain code stays in the UI state.
        val codeHash = hashLinkCode(codeA)
        val ceremony = runCatching {
            identityClient.startDeviceLink(
                session.userId,
                session.deviceId,
                session.deviceId,
                codeHash,
                linkTtlMs,
            )
        }.getOrElse { t ->
            if (t is CancellationException) throw t
            // Only the exception's class name is logged; the code, its hash and the message are
            // kept out of the log.
            logger.warn(
                "settings.devices.link.start.failed",
                listOf(
                    LogField.Safe("outcome", "error"),
                    LogField.Safe("errorType", t::class.simpleName ?: "unknown"),
                ),
            )
            stateHolder.value = DevicesUiState.Error(
                devicesErrorMessageLinkStartFailed(),
                true,
            )
            return
        }
        // This must be set before polling starts, because the poll loop returns at once unless the
        // state is LinkInProgress.
        stateHolder.value = DevicesUiState.LinkInProgress(
            codeA,
            ceremony.expiresAtMs,
            baseDevices,
        )
        // This suspends the caller until the ceremony completes, expires or is replaced, which can
        // take up to the link TTL.
        pollLinkCompletion(
            userId = session.userId,
            currentDeviceId = session.deviceId,
            baseDevices = baseDevices,
            expiresAtMs = ceremony.expiresAtMs,
        )
    }

    /**
     * Poll loop for an in-flight link ceremony:
     *  - stops if the state is no longer [DevicesUiState.LinkInProgress];
     *  - EXPIRED when `now >= expiresAtMs`;
     *  - COMPLETE when [IdentityClient.listDevicesFor] returns a device not in [baseDevices].
     * Failed polls are logged and retried after [pollIntervalMs]; cancellation propagates.
     */
    private suspend fun pollLinkCompletion(
        userId: String,
        currentDeviceId: String,
        baseDevices: List<DeviceRow>,
        expiresAtMs: Long,
    ) {
        val baseDeviceIds = baseDevices.map { it.deviceId }.toSet()
        while (true) {
            // The poller only owns the in-flight state; stop if something else replaced it.
            if (stateHolder.value !is DevicesUiState.LinkInProgress) return

            val now = clock.now().toEpochMilliseconds()
            // Expiry is checked before each poll against the injected clock and the server-issued
            // expiresAtMs, so an already-expired ceremony never issues a request.
            if (now >= expiresAtMs) {
                stateHolder.value = DevicesUiState.LinkExpired
                return
            }

            // The fetched rows are marked current against this device's id. Any read failure,
            // including one inside the mapping, counts as a failed poll rather than ending the
            // loop.
            val pollResult = runCatching { identityClient.listDevicesFor(userId).toRows(currentDeviceId) }
                .onFailure {
                    if (it is CancellationException) throw it
                    logger.warn(
                        "settings.devices.link.poll.failed",
                        listOf(
                            LogField.Safe("outcome", "error"),
                            LogField.Safe(
                                "errorType",
                                it::class.simpleName ?: "unknown",
                            ),
                        ),
                    )
                }
            val currentDevices = pollResult.getOrNull()

            // A failed poll skips the COMPLETE probe; the next iteration re-polls after the delay.
            if (currentDevices != null) {
                // Only ids are compared, so changed fields on a known device never count as new,
                // and a device revoked meanwhile is ignored. If several devices were added, the
                // first in server order wins. With an empty baseline, such as a start from Error
                // or Loading, the first successful poll treats any listed device as added.
                val addedDevice = currentDevices.firstOrNull { it.deviceId !in baseDeviceIds }
                if (addedDevice != null) {
                    stateHolder.value = DevicesUiState.LinkComplete(
                        addedDevice,
                        currentDevices,
                    )
                    return
                }
            }

            // The delay is cancellable, so cancelling the caller's coroutine ends the loop here.
            // With defaults, that is at most about 900_000 / 5_000 = 180 polls per ceremony.
            delay(pollIntervalMs)
        }
    }

    /**
     * Abandon an in-flight link ceremony by re-fetching the inventory via [refresh] on [scope].
     */
    override fun cancelLink() {
        val current = stateHolder.value
        if (current is DevicesUiState.LinkInProgress) {
            // refresh() first sets Loading, which replaces LinkInProgress, so the poll loop stops
            // at its next state check.
            scope.launch { refresh() }
        }
    }

    // Keep the last-known inventory as the dialog's baseline; no-op if the dialog is already open.
    override fun openCompleteLinkDialog() {
        val cur = stateHolder.value
        if (cur is DevicesUiState.EnteringLinkCode) return
        // Opening the dialog from LinkInProgress replaces that state, which stops its poll loop,
        // and keeps the ceremony's baseline.
        val baseDevices = when (cur) {
            is DevicesUiState.Ready -> cur.devices
            is DevicesUiState.LinkComplete -> cur.refreshedDevices
            is DevicesUiState.LinkInProgress -> cur.baseDevices
            else -> emptyList()
        }
        stateHolder.value = DevicesUiState.EnteringLinkCode(false, null, baseDevices)
    }

    // Close the prompt and return to the device inventory; no-op if not in EnteringLinkCode.
    override fun cancelCompleteLink() {
        val cur = stateHolder.value
        if (cur is DevicesUiState.EnteringLinkCode) {
            stateHolder.value = DevicesUiState.Ready(devices = cur.baseDevices)
        }
    }

    /**
     * Submit a typed link code: hash it via [hashLinkCode] and send it with this device's id
     * to [IdentityClient.completeDeviceLink].
     * Failure modes: blank code → InvalidFormat; no session → DeviceOwnerMismatch;
     * server 404 → LinkCodeExpired; server 403 → DeviceOwnerMismatch; other → NetworkOrServer.
     * Success shows [DevicesUiState.LinkCompletedAccepted] and then does a best-effort refresh.
     */
    override suspend fun completeLink(linkCode: String) {
        // Construct the prompt on submit if the UI didn't open it;
        // preserve last-known devices from Ready.
        val cur = stateHolder.value
        // Any state other than EnteringLinkCode or Ready starts from an empty baseline, so
        // cancelling afterwards shows an empty Ready list.
        val entering = when (cur) {
            is DevicesUiState.EnteringLinkCode -> cur
            is DevicesUiState.Ready -> DevicesUiState.EnteringLinkCode(false, null, cur.devices)
            else -> DevicesUiState.EnteringLinkCode(false, null, emptyList())
        }
        // Whitespace-only input also counts as blank, and it is rejected before any session
        // lookup, hashing or network call.
        if (linkCode.isBlank()) {
            stateHolder.value = entering.copy(
                false,
                EnterLinkCodeError.InvalidFormat,
            )
            return
        }
        val session = sessionStore.current() ?: run {
            stateHolder.value = entering.copy(
                false,
                EnterLinkCodeError.DeviceOwnerMismatch,
            )
            return
        }
        // Entering the submitting state replaces any LinkInProgress, so a running poll loop stops
        // at its next check.
        stateHolder.value = entering.copy(true, null)
        // The exact typed string is hashed, with no trimming, so surrounding whitespace changes
        // the hash.
        val codeHash = hashLinkCode(linkCode)
        val result = runCatching {
            identityClient.completeDeviceLink(codeHash, session.deviceId)
        }
        // refresh() sets Loading straight away, so LinkCompletedAccepted is visible only until the
        // re-fetch begins.
        result.fold(
            onSuccess = {
                stateHolder.value = DevicesUiState.LinkCompletedAccepted
                // Best-effort re-fetch of the inventory.
                runCatching { refresh() }.onFailure { if (it is CancellationException) throw it }
            },
            onFailure = { t ->
                if (t is CancellationException) throw t
                val err = when (t) {
                    is MidavelChatHttpException.NotFound -> EnterLinkCodeError.LinkCodeExpired
                    is MidavelChatHttpException.Forbidden -> EnterLinkCodeError.DeviceOwnerMismatch
                    else -> EnterLinkCodeError.NetworkOrServer
                }
                logger.warn(
                    "settings.devices.link.complete.failed",
                    listOf(
                        LogField.Safe("outcome", "error"),
                        LogField.Safe(
                            "errorType",
                            t::class.simpleName ?: "unknown",
                        ),
                    ),
                )
                stateHolder.value = entering.copy(false, err)
            },
        )
    }

    /**
     * 15 × 60 × 1000 = 900_000 ms for the TTL; polls run every 5_000 ms.
     */
    private companion object {
        // Default link ceremony TTL (ms) — 15 min.
        private const val DEFAULT_LINK_TTL_MS = 15L * 60L * 1000L
        // Default poll interval (ms) — 5s.
        private const val DEFAULT_POLL_INTERVAL_MS = 5_000L
    }

}
