package ai.midavel.chat.client.shared.nav.chat

import com.arkivanov.decompose.router.stack.ChildStack
import kotlinx.coroutines.flow.StateFlow

/**
 * Chat-tab component surface. Hosts the `ChildStack` so the chat
 * list, the archived list and the per-conversation thread push/pop
 * within the Chat tab.
 */
interface ChatTabComponent {
    /** Decompose child stack of the chat tab. */
    val childStack: StateFlow<ChildStack<*, Child>>

    /**
     * Child slot for the chat-tab's ChildStack.
     */
    sealed interface Child {
        // Typed as Any so each subtype can override it with its own component type; typed access
        // needs a `when` on the subtype.
        val component: Any

        data class List(override val component: ChatListComponent) : Child
        data class Thread(override val component: ChatThreadComponent) : Child

        /**
         * Archived-conversations screen hosting [ArchivedChatsComponent].
         */
        data class Archived(override val component: ArchivedChatsComponent) : Child
    }

    /**
     * Navigate into the conversation identified by [conversationId].
     */
    fun openConversation(conversationId: String)
}
