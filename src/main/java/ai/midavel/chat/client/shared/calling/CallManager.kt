/*
 * Runs one call at a time as a state machine whose current state is published through `state`. An
 * outgoing call goes from `initiateCall` (which creates the room) to OutgoingRinging, and an
 * incoming one goes from `handleIncomingCall` to IncomingRinging. From either ringing state,
 * `connectCall` checks media permissions, finds or founds the conversation's MLS group, exports a
 * 44-byte secret, joins the room, and moves through Connecting to Connected. `hangUp` and
 * `declineIncoming` set Ended locally first and then end the room on the server in the background.
 * `dismiss` must bring the state back to Idle before another call can start or ring.
 */
package ai.midavel.chat.client.shared.calling

import ai.midavel.chat.client.shared.crypto.SessionDeviceProvider
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.sdk.calling.CallingClient
import ai.midavel.chat.sdk.crypto.GroupStateStore
import ai.midavel.chat.sdk.transport.MidavelChatHttpException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

public class CallManager(
    private val callingClient: CallingClient,
    private val scope: CoroutineScope,
    private val logger: SanitisingLogger,
    private val permissionManager: CallPermissionManager,
    private val groupStateStore: GroupStateStore,
    private val sessionDeviceProvider: SessionDeviceProvider,
) {
    /**
     * Single source of truth for the call; every transition writes here, and only Connected-state
     * toggles copy the previous value.
     */
    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    public val state: StateFlow<CallState> = _state.asStateFlow()

    /**
     * Cancelled and cleared by `hangUp`.
     */
    private var durationJob: Job? = null
    /**
     * Tracks the in-flight room creation so a second `initiateCall` is rejected while state is
     * still Idle during the network call.
     */
    private var createRoomJob: Job? = null
    /**
     * Start time of the current connection in epoch milliseconds, also carried as `startedAtMs` in
     * the Connected state.
     */
    private var callStartMs: Long = 0

    public fun initiateCall(
        roomId: String,
        conversationId: String,
        kind: CallKind,
        participantDevices: List<String>,
    ) {
        // Both checks are needed because state stays Idle until `createRoom` returns, so the job
        // check covers that window.
        if (_state.value !is CallState.Idle || createRoomJob?.isActive == true) {
            logger.warn("CallManager: initiateCall ignored — already in call")
            return
        }
        createRoomJob = scope.launch {
            try {
                // Suspends on the network; the ringing state is built from the server's reply, not
                // from the arguments.
                val info = callingClient.createRoom(
                    roomId = roomId,
                    conversationId = conversationId,
                    kind = kind.wire,
                    participantDevices = participantDevices,
                )
                _state.value = CallState.OutgoingRinging(
                    roomId = info.roomId,
                    conversationId = info.conversationId,
                    kind = CallKind.fromWire(info.kind),
                    participantDevices = info.participantDevices,
                    livekitServerUrl = info.livekitServerUrl,
                )
                logger.info("CallManager: room provisioned, outcome=ringing")
            } catch (e: MidavelChatHttpException) {
                logger.error("CallManager: createRoom failed, errorType=${e::class.simpleName}", e)
                _state.value = CallState.Ended(roomId = roomId, reason = EndReason.ERROR, durationMs = 0)
            } catch (e: Throwable) {
                logger.error("CallManager: createRoom failed, errorType=unknown", e)
                _state.value = CallState.Ended(roomId = roomId, reason = EndReason.ERROR, durationMs = 0)
            }
        }
    }

    /**
     * Valid only from a ringing state. Each failure step publishes Ended with ERROR and returns,
     * so later steps run only if earlier ones succeed.
     */
    public fun connectCall() {
        val currentState = _state.value
        val roomId = when (currentState) {
            is CallState.OutgoingRinging -> currentState.roomId
            is CallState.IncomingRinging -> currentState.roomId
            else -> {
                logger.warn("CallManager: connectCall ignored — state=${currentState::class.simpleName}")
                return
            }
        }
        // The else branches of this and the next `when` only satisfy exhaustiveness, because the
        // room id check above has already returned for every other state.
        val conversationId = when (currentState) {
            is CallState.OutgoingRinging -> currentState.conversationId
            is CallState.IncomingRinging -> currentState.conversationId
            else -> ""
        }
        val callKind = when (currentState) {
            is CallState.OutgoingRinging -> currentState.kind
            is CallState.IncomingRinging -> currentState.kind
            else -> CallKind.VOICE
        }
        scope.launch {
            try {
                // Runs inside the coroutine because the permission request may suspend. A denial
                // ends the call before any group or network work.
                val permitted = permissionManager.checkAndRequestPermissions(callKind)
                if (!permitted) {
                    logger.warn("CallManager: connectCall failed — media permissions denied")
                    _state.value = CallState.Ended(roomId = roomId, reason = EndReason.ERROR, durationMs = 0)
                    return@launch
                }

                // The group handle is looked up by conversation id, not room id. A conversation with
                // no group yet gets one founded here by this device, so the call key can be
                // exported.
                val groupHandle = groupStateStore.get(conversationId)
                    ?: sessionDeviceProvider.current()?.let { groupStateStore.createFounder(conversationId, it) }
                // Null here means there was no stored group and no current device to found one
                // with.
                if (groupHandle == null) {
                    logger.error("CallManager: connectCall failed — missing MLS group handle")
                    _state.value = CallState.Ended(roomId = roomId, reason = EndReason.ERROR, durationMs = 0)
                    return@launch
                }

                // Fetched again so the export below has a non-null device even when the group came
                // from the store.
                val activeDeviceRef = sessionDeviceProvider.current()
                if (activeDeviceRef == null) {
                    logger.error("CallManager: connectCall failed — missing active MLS device reference")
                    _state.value = CallState.Ended(roomId = roomId, reason = EndReason.ERROR, durationMs = 0)
                    return@launch
                }

                val label = "midavel-chat livekit-e2ee 1"
                val roomBytes = roomId.encodeToByteArray()
                val serverUrlBytes = roomId.encodeToByteArray()
                val epoch = 0L

                // Export context: length-prefixed room id, length-prefixed LiveKit room name,
                // big-endian epoch and a call-kind byte.
                val context = ByteArray(
                    4 + roomBytes.size + 4 + serverUrlBytes.size + 8 + 1,
                )
                var offset = 0
                // Writes the length as a 4-byte big-endian prefix, so a length of 2 becomes 00 00
                // 00 02.
                for (shift in intArrayOf(24, 16, 8, 0)) {
                    context[offset++] = (roomBytes.size shr shift).toByte()
                }
                roomBytes.copyInto(context, offset)
                offset += roomBytes.size
                for (shift in intArrayOf(24, 16, 8, 0)) {
                    context[offset++] = (serverUrlBytes.size shr shift).toByte()
                }
                serverUrlBytes.copyInto(context, offset)
                offset += serverUrlBytes.size
                // Writes the epoch as 8 big-endian bytes. With epoch 0, all eight bytes are zero.
                for (shift in intArrayOf(56, 48, 40, 32, 24, 16, 8, 0)) {
                    context[offset++] = (epoch ushr shift and 0xFF).toByte()
                }
                // The final byte is 0x02 for VIDEO and 0x01 for any other kind; `offset` now
                // points at the last slot.
                context[offset] = if (callKind == CallKind.VIDEO) 0x02 else 0x01

                try {
                    // Any exception from the export, or a result that is not exactly 44 bytes,
                    // lands in the catch below and ends the call before `joinRoom`.
                    val derivedSecret = groupHandle.exportSecret(
                        device = activeDeviceRef,
                        label = label,
                        context = context,
                        keyLength = 44UL,
                    )
                    if (derivedSecret.size != 44) {
                        throw IllegalStateException(
                            "Derived secret length mismatch: expected 44, got ${derivedSecret.size}",
                        )
                    }
                } catch (e: Throwable) {
                    logger.error("CallManager: connectCall failed — E2EE key export error, errorType=${e::class.simpleName}", e)
                    _state.value = CallState.Ended(roomId = roomId, reason = EndReason.ERROR, durationMs = 0)
                    return@launch
                }

                // Suspends; the returned room id and LiveKit token come from the server.
                val joinInfo = callingClient.joinRoom(roomId)
                val connecting = CallState.Connecting(
                    roomId = joinInfo.roomId,
                    conversationId = conversationId,
                    kind = callKind,
                    livekitServerUrl = joinInfo.livekitServerUrl,
                    livekitToken = joinInfo.token,
                )
                // Publishes Connecting only if the state is still the ringing value read at the
                // start. If a hang-up or decline replaced it during the suspensions above, the
                // join result is dropped and no Connected state follows.
                if (!_state.compareAndSet(currentState, connecting)) {
                    logger.info("CallManager: joinRoom succeeded, outcome=superseded")
                    return@launch
                }
                logger.info("CallManager: joinRoom succeeded, outcome=connecting")

                transitionToConnected(
                    roomId = joinInfo.roomId,
                    conversationId = conversationId,
                    kind = callKind,
                )
            } catch (e: MidavelChatHttpException) {
                // Reached by HTTP or other failures anywhere in the try, including `joinRoom`;
                // like the other failures, it ends with ERROR and zero duration.
                logger.error("CallManager: joinRoom failed, errorType=${e::class.simpleName}", e)
                _state.value = CallState.Ended(roomId = roomId, reason = EndReason.ERROR, durationMs = 0)
            } catch (e: Throwable) {
                logger.error("CallManager: joinRoom failed, errorType=unknown", e)
                _state.value = CallState.Ended(roomId = roomId, reason = EndReason.ERROR, durationMs = 0)
            }
        }
    }

    /**
     * Accepts ringing, connecting and connected states. Idle and Ended are logged and ignored.
     */
    public fun hangUp() {
        val currentState = _state.value
        val roomId = when (currentState) {
            is CallState.OutgoingRinging -> currentState.roomId
            is CallState.IncomingRinging -> currentState.roomId
            is CallState.Connecting -> currentState.roomId
            is CallState.Connected -> currentState.roomId
            else -> {
                logger.warn("CallManager: hangUp ignored — state=${currentState::class.simpleName}")
                return
            }
        }
        // Duration counts only for Connected. For example, `startedAtMs` 1_000 and now 61_000 give
        // 60_000 ms.
        val durationMs = if (currentState is CallState.Connected) {
            Clock.System.now().toEpochMilliseconds() - currentState.startedAtMs
        } else {
            0L
        }
        durationJob?.cancel()
        durationJob = null
        // Ringing states end as CANCELLED, while Connecting and Connected end as LOCAL_HANGUP.
        _state.value = CallState.Ended(
            roomId = roomId,
            reason = when (currentState) {
                is CallState.OutgoingRinging, is CallState.IncomingRinging -> EndReason.CANCELLED
                else -> EndReason.LOCAL_HANGUP
            },
            durationMs = durationMs,
        )
        // Launched after the local state change so the UI updates without waiting on the server. A
        // 404 counts as the room already being gone, and other failures are only logged.
        scope.launch {
            try {
                callingClient.endRoom(roomId)
                logger.info("CallManager: endRoom succeeded")
            } catch (e: MidavelChatHttpException.NotFound) {
                logger.debug("CallManager: endRoom 404 — already ended")
            } catch (e: Throwable) {
                logger.warn("CallManager: endRoom failed, errorType=${e::class.simpleName}")
            }
        }
    }

    /**
     * Has no effect outside Connected, which also holds for the other toggles.
     */
    public fun toggleMute() {
        val currentState = _state.value
        if (currentState is CallState.Connected) {
            _state.value = currentState.copy(isMuted = !currentState.isMuted)
        }
    }

    public fun toggleSpeaker() {
        val currentState = _state.value
        if (currentState is CallState.Connected) {
            _state.value = currentState.copy(isSpeakerOn = !currentState.isSpeakerOn)
        }
    }

    public fun toggleVideo() {
        val currentState = _state.value
        // Video can be toggled only on a VIDEO call.
        if (currentState is CallState.Connected && currentState.kind == CallKind.VIDEO) {
            _state.value = currentState.copy(isVideoEnabled = !currentState.isVideoEnabled)
        }
    }

    /**
     * Resets unconditionally; this is how Ended returns to Idle so that `initiateCall` and
     * `handleIncomingCall` accept a new call.
     */
    public fun dismiss() {
        _state.value = CallState.Idle
    }

    public fun handleIncomingCall(
        roomId: String,
        conversationId: String,
        kind: CallKind,
        callerDeviceId: String,
    ) {
        // A ringing signal that arrives during any non-Idle state, including Ended, is dropped.
        if (_state.value !is CallState.Idle) {
            logger.warn("CallManager: incoming call ignored — already in call")
            return
        }
        _state.value = CallState.IncomingRinging(
            roomId = roomId,
            conversationId = conversationId,
            kind = kind,
            callerDeviceId = callerDeviceId,
        )
    }

    /**
     * Only an IncomingRinging state can be declined. The state becomes DECLINED locally, then the
     * room is ended in the background with the same 404 handling as `hangUp`.
     */
    public fun declineIncoming() {
        val currentState = _state.value
        if (currentState is CallState.IncomingRinging) {
            val roomId = currentState.roomId
            _state.value = CallState.Ended(roomId = roomId, reason = EndReason.DECLINED, durationMs = 0)
            scope.launch {
                try {
                    callingClient.endRoom(roomId)
                    logger.info("CallManager: endRoom declined succeeded")
                } catch (e: MidavelChatHttpException.NotFound) {
                    logger.debug("CallManager: endRoom declined 404 — already ended")
                } catch (e: Throwable) {
                    logger.warn("CallManager: endRoom declined failed, errorType=${e::class.simpleName}")
                }
            }
        }
    }

    /**
     * Starts every connection unmuted, with the speaker on only for VOICE and video on only for
     * VIDEO. It records the start time that `hangUp` later uses for the duration.
     */
    private fun transitionToConnected(
        roomId: String,
        conversationId: String,
        kind: CallKind,
    ) {
        callStartMs = Clock.System.now().toEpochMilliseconds()
        _state.value = CallState.Connected(
            roomId = roomId,
            conversationId = conversationId,
            kind = kind,
            startedAtMs = callStartMs,
            isMuted = false,
            isSpeakerOn = kind == CallKind.VOICE,
            isVideoEnabled = kind == CallKind.VIDEO,
        )
        logger.info("CallManager: call connected")
    }
}
