/*
 * Lifecycle callback setting the owner's resumed flag to true on resume, the counterpart of
 * ChatThreadPauseCallbacks; one-time instances unsubscribe first.
 */
package ai.midavel.chat.client.shared.nav.chat

import com.arkivanov.essenty.lifecycle.Lifecycle

internal class ChatThreadResumeStateCallbacks(
    private val isOneTime: Boolean,
    private val lifecycle: Lifecycle,
    private val owner: ChatThreadComponentImpl,
) : Lifecycle.Callbacks {
    override fun onResume() {
        if (isOneTime) lifecycle.unsubscribe(this)
        owner.componentResumedHolder.value = true
    }
}
