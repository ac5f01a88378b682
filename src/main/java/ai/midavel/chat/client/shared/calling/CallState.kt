/*
 * Each state holds only what its phase needs: the LiveKit server URL while ringing out and
 * connecting, the token only while connecting, and the duration only once ended.
 */
package ai.midavel.chat.client.shared.calling

/**
 * Sealed model of the current call lifecycle.
 */
sealed interface CallState {
    data object Idle : CallState

    data class OutgoingRinging(
        val roomId: String,
        val conversationId: String,
        val kind: CallKind,
        val participantDevices: List<String>,
        val livekitServerUrl: String,
    ) : CallState

    /**
     * The incoming side knows only the caller's device, not the participant list or server URL.
     */
    data class IncomingRinging(
        val roomId: String,
        val conversationId: String,
        val kind: CallKind,
        val callerDeviceId: String,
    ) : CallState

    data class Connecting(
        val roomId: String,
        val conversationId: String,
        val kind: CallKind,
        val livekitServerUrl: String,
        val livekitToken: String,
    ) : CallState

    /**
     * Mute, speaker and video flags are kept per state value, so changing one means copying the
     * Connected value.
     */
    data class Connected(
        val roomId: String,
        val conversationId: String,
        val kind: CallKind,
        val startedAtMs: Long,
        val isMuted: Boolean,
        val isSpeakerOn: Boolean,
        val isVideoEnabled: Boolean,
    ) : CallState

    /**
     * Keeps the room and reason but drops the conversation and kind.
     */
    data class Ended(
        val roomId: String,
        val reason: EndReason,
        val durationMs: Long,
    ) : CallState
}
