package ai.midavel.chat.client.shared.nav.calling

import ai.midavel.chat.client.shared.calling.CallKind
import ai.midavel.chat.client.shared.calling.CallState

import kotlinx.coroutines.flow.StateFlow

/**
 * The full-screen 1:1 call UI. Call handling is delegated to
 * [ai.midavel.chat.client.shared.calling.CallManager].
 */
public interface CallScreenComponent {

    /**
     * Current call state as a StateFlow, so the UI always has a value to render.
     */
    public val callState: StateFlow<CallState>

    public val conversationId: String

    /** Audio or Video. */
    public val callKind: CallKind

    /** End the call. */
    public fun hangUp()

    /** Connect the call. */
    public fun connect()

    /** Dismiss the call and close the screen. */
    public fun dismiss()

    /**
     * Each toggle flips the current setting rather than taking a target value.
     */
    public fun toggleMute()

    public fun toggleSpeaker()

    public fun toggleVideo()
}
