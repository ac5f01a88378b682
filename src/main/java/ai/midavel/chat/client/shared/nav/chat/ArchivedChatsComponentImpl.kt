/*
 * Drives the archived-chats screen from the conversation store: the store's flow passes through
 * projectArchivedRows into a lifecycle-scoped state flow, unarchive writes back to the store, and
 * open and back are handed to parent callbacks.
 */
package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.nav.coroutineScope

import com.arkivanov.decompose.ComponentContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public class ArchivedChatsComponentImpl(
    componentContext: ComponentContext,
    private val store: ConversationStore,
    private val onOpen: (String) -> Unit,
    private val onBack: () -> Unit,
) : ArchivedChatsComponent, ComponentContext by componentContext {

    /**
     * The eager collection below and each launched store write live in this lifecycle-bound scope.
     */
    private val scope: CoroutineScope = lifecycle.coroutineScope()

    /**
     * Collection starts eagerly, and the initial value projects the store's current snapshot, so
     * the list is correct before the first emission rather than empty.
     */
    override val archivedConversations: StateFlow<List<Conversation>> =
        store.conversations()
            .map(::projectArchivedRows)
            .stateIn(scope, SharingStarted.Eagerly, projectArchivedRows(store.conversations().value))

    override fun unarchive(conversationId: String) {
        // NonCancellable: once started, the store write completes even if the scope is cancelled meanwhile.
        scope.launch { withContext(NonCancellable) { store.setArchived(conversationId, archived = false) } }
    }

    override fun openConversation(conversationId: String) {
        onOpen(conversationId)
    }

    override fun goBack() {
        onBack()
    }
}
