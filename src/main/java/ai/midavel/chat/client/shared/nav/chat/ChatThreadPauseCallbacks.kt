/*
 * Lifecycle callback clearing the owner's resumed flag on pause; a one-time instance unsubscribes
 * itself before doing so.
 */
package ai.midavel.chat.client.shared.nav.chat

import com.arkivanov.essenty.lifecycle.Lifecycle

internal class ChatThreadPauseCallbacks(
    private val isOneTime: Boolean,
    private val lifecycle: Lifecycle,
    private val owner: ChatThreadComponentImpl,
) : Lifecycle.Callbacks {
    override fun onPause() {
        if (isOneTime) lifecycle.unsubscribe(this)
        owner.componentResumedHolder.value = false
    }
}
