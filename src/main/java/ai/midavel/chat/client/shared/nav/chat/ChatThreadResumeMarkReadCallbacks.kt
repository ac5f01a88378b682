/*
 * Lifecycle callback that calls owner.maybeMarkRead with reason Resume on resume; a one-time
 * instance unsubscribes before that call so it fires once.
 */
package ai.midavel.chat.client.shared.nav.chat

import com.arkivanov.essenty.lifecycle.Lifecycle

internal class ChatThreadResumeMarkReadCallbacks(
    private val isOneTime: Boolean,
    private val lifecycle: Lifecycle,
    private val owner: ChatThreadComponentImpl,
) : Lifecycle.Callbacks {
    override fun onResume() {
        if (isOneTime) lifecycle.unsubscribe(this)
        owner.maybeMarkRead(MarkReadReason.Resume)
    }
}
