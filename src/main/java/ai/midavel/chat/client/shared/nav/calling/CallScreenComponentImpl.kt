/*
 * Adapts the shared call manager to one call screen: state comes straight from the manager's flow
 * and each action is a single manager call, while lifecycle comes from the delegated component
 * context.
 */
package ai.midavel.chat.client.shared.nav.calling

import ai.midavel.chat.client.shared.calling.CallKind
import ai.midavel.chat.client.shared.calling.CallManager
import ai.midavel.chat.client.shared.calling.CallState

import com.arkivanov.decompose.ComponentContext

import kotlinx.coroutines.flow.StateFlow

/**
 * [CallScreenComponent] backed by [CallManager]; every action is forwarded to the manager.
 */
public class CallScreenComponentImpl(
    componentContext: ComponentContext,
    private val callManager: CallManager,
    override val conversationId: String,
    override val callKind: CallKind,
    private val onDismissed: () -> Unit,
) : CallScreenComponent, ComponentContext by componentContext {

    /**
     * The manager's own flow is exposed, not filtered by conversationId.
     */
    override val callState: StateFlow<CallState> = callManager.state

    override fun hangUp(): Unit = callManager.hangUp()

    override fun connect(): Unit = callManager.connectCall()

    override fun toggleMute(): Unit = callManager.toggleMute()

    override fun toggleSpeaker(): Unit = callManager.toggleSpeaker()

    override fun toggleVideo(): Unit = callManager.toggleVideo()

    /**
     * The manager is dismissed first and then onDismissed lets the parent close the screen; hangUp
     * alone never closes it.
     */
    override fun dismiss() {
        callManager.dismiss()
        onDismissed()
    }
}
