package ai.midavel.chat.uikit.components

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * State holder for [ChatToastHost] — drives toast enqueuing
 * from ViewModels or event handlers.
 *
 * Toasts go through a one-slot buffer; when it is full the oldest
 * pending toast is dropped.
 */
public class ChatToastHostState {
    /**
     * With replay 0, toasts shown while no host collects are lost.
     */
    internal val messages = MutableSharedFlow<ChatToastMessage>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Emits the message to the host. */
    public suspend fun show(message: ChatToastMessage) {
        // Never suspends; overflow drops the oldest pending toast.
        messages.emit(message)
    }
}
