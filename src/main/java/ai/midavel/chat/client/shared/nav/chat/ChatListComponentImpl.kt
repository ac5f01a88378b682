/*
 * Turns a shared conversation store into the state a chat list screen shows, and sends list
 * actions back to that store or to navigation callbacks. The store's conversation stream, the set
 * of ids with drafts, a trimmed search query and five filter toggles are combined into one
 * filtered, sorted list that is rebuilt whenever any of them changes. Each derived StateFlow is
 * shared eagerly in the given scope, with a start value computed from the store's current list.
 * Mutating actions launch store calls in that scope and return at once, so their effect shows up
 * only after the store emits again.
 */
package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.ChatDraftStore
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.InMemoryChatDraftStore
import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.chat.model.Kind
import ai.midavel.chat.client.shared.ui.chat.effectiveMuted
import com.arkivanov.decompose.ComponentContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * Real [ChatListComponent] backed by a shared [ConversationStore].
 *
 * Conversations are exposed as a [StateFlow] by combining the raw stream
 * with a search query, recency sort, and opt-in filter chips.
 *
 * The optional [draftStore] and [hideChatListPreviewsFlow] parameters
 * default to an in-memory draft store and a flow that stays `false`.
 */
@Suppress("TooManyFunctions")
public class ChatListComponentImpl(
    componentContext: ComponentContext,
    private val scope: CoroutineScope,
    private val store: ConversationStore,
    draftStore: ChatDraftStore = InMemoryChatDraftStore(),
    hideChatListPreviewsFlow: StateFlow<Boolean> = MutableStateFlow(false),
    private val onOpen: (String) -> Unit,
    private val onOpenArchived: () -> Unit,
    private val clock: Clock = Clock.System,
) : ChatListComponent,
    ComponentContext by componentContext {
    /**
     * Seeded with the store's current value, so readers get a real list before the first emission
     * arrives.
     */
    override val conversations: StateFlow<List<Conversation>> =
        store
            .conversations()
            .stateIn(scope, SharingStarted.Eagerly, store.conversations().value)

    /**
     * Ids of conversations that have drafts; only the drafts chip reads them for filtering.
     */
    override val conversationIdsWithDrafts: StateFlow<Set<String>> =
        draftStore.conversationsWithDrafts()

    override val hideChatListPreviews: StateFlow<Boolean> = hideChatListPreviewsFlow

    /**
     * Written only by setSearchQuery, so it always holds a trimmed string.
     */
    private val searchQueryHolder = MutableStateFlow("")
    override val searchQuery: StateFlow<String> = searchQueryHolder.asStateFlow()

    private val showUnreadOnlyHolder = MutableStateFlow(false)
    override val showUnreadOnly: StateFlow<Boolean> = showUnreadOnlyHolder.asStateFlow()

    private val showGroupsOnlyHolder = MutableStateFlow(false)
    override val showGroupsOnly: StateFlow<Boolean> = showGroupsOnlyHolder.asStateFlow()

    private val showMutedOnlyHolder = MutableStateFlow(false)
    override val showMutedOnly: StateFlow<Boolean> = showMutedOnlyHolder.asStateFlow()

    private val showPinnedOnlyHolder = MutableStateFlow(false)
    override val showPinnedOnly: StateFlow<Boolean> = showPinnedOnlyHolder.asStateFlow()

    private val showDraftsOnlyHolder = MutableStateFlow(false)
    override val showDraftsOnly: StateFlow<Boolean> = showDraftsOnlyHolder.asStateFlow()

    /**
     * Bundles the five toggles into one snapshot, so the list pipeline can combine four flows and
     * rebuild when any toggle flips.
     */
    private val filterChipsFlow =
        combine(
            showUnreadOnlyHolder,
            showGroupsOnlyHolder,
            showMutedOnlyHolder,
            showPinnedOnlyHolder,
            showDraftsOnlyHolder,
        ) { unread, groups, muted, pinned, drafts ->
            ChatListFilterChips(unread, groups, muted, pinned, drafts)
        }

    /**
     * The start value assumes an empty query and no chips: archived conversations are dropped, and
     * the rest are sorted by recency and put in pinned-first order.
     */
    override val filteredConversations: StateFlow<List<Conversation>> =
        combine(
            conversations,
            searchQueryHolder,
            filterChipsFlow,
            conversationIdsWithDrafts,
        ) { list, query, chips, draftIds ->
            val base = if (query.isBlank()) list.filterNot { it.archived } else list
            // Archived conversations stay hidden unless a search is active. With query "" they are
            // removed; with query "bob" an archived match can still appear. The chip filters then
            // narrow the searched list in turn.
            var filtered = applySearchFilter(base, query)
            if (chips.showUnreadOnly) {
                filtered = filtered.filter { it.unreadCount > 0 }
            }
            if (chips.showGroupsOnly) {
                filtered = filtered.filter { it.kind == Kind.Group }
            }
            // The clock is read once per rebuild, so every conversation is tested against the same
            // instant when a timed mute is checked.
            val nowMsForFilter = clock.now().toEpochMilliseconds()
            if (chips.showMutedOnly) {
                filtered =
                    filtered.filter {
                        effectiveMuted(it.muted, it.mutedUntilMs, nowMsForFilter)
                    }
            }
            if (chips.showPinnedOnly) {
                filtered = filtered.filter { it.pinned }
            }
            if (chips.showDraftsOnly) {
                filtered = filtered.filter { it.id in draftIds }
            }
            // Sorts by recency first, then applies pinned-first ordering to that sorted list.
            applyPinnedFirstOrder(applyRecencySort(filtered))
        }.stateIn(
            scope,
            SharingStarted.Eagerly,
            applyPinnedFirstOrder(applyRecencySort(conversations.value.filterNot { it.archived })),
        )

    /**
     * Counts archived conversations across the whole store, whatever the search or chips are;
     * openArchived checks this value.
     */
    override val archivedCount: StateFlow<Int> =
        conversations
            .map { list -> list.count { it.archived } }
            .stateIn(scope, SharingStarted.Eagerly, conversations.value.count { it.archived })

    override fun setSearchQuery(query: String) {
        // Trimming makes a query of spaces blank, so archived conversations stay hidden, and " bob
        // " is searched as "bob".
        searchQueryHolder.value = query.trim()
    }

    override fun setShowUnreadOnly(enabled: Boolean) {
        showUnreadOnlyHolder.value = enabled
    }

    override fun setShowGroupsOnly(enabled: Boolean) {
        showGroupsOnlyHolder.value = enabled
    }

    override fun setShowMutedOnly(enabled: Boolean) {
        showMutedOnlyHolder.value = enabled
    }

    override fun setShowPinnedOnly(enabled: Boolean) {
        showPinnedOnlyHolder.value = enabled
    }

    override fun setShowDraftsOnly(enabled: Boolean) {
        showDraftsOnlyHolder.value = enabled
    }

    override fun openConversation(conversationId: String) {
        onOpen(conversationId)
    }

    override suspend fun startOneOnOneWith(peerUserId: String) {
        // Suspends until the store returns the new conversation, then opens it by its id, so the
        // caller needs a coroutine.
        val conversation = store.createOneOnOne(peerUserId)
        onOpen(conversation.id)
    }

    override suspend fun startGroupWith(memberUserIds: List<String>) {
        val conversation = store.createGroup(memberUserIds)
        onOpen(conversation.id)
    }

    override fun deleteConversation(conversationId: String) {
        // Runs in the background; the list changes only when the store's conversation flow emits
        // again.
        scope.launch { store.deleteConversation(conversationId) }
    }

    override fun clearMessages(conversationId: String) {
        scope.launch { store.clearMessages(conversationId) }
    }

    override fun setMuted(
        conversationId: String,
        muted: Boolean,
    ) {
        // Sets a plain mute flag, unlike muteForDuration, which stores an end time.
        scope.launch { store.setMuted(conversationId, muted) }
    }

    override fun muteForDuration(
        conversationId: String,
        durationMs: Long,
    ) {
        scope.launch {
            // The end time is now plus the duration: at 1,000,000 ms with a 3,600,000 ms duration,
            // the conversation is muted until 4,600,000 ms.
            val until = clock.now().toEpochMilliseconds() + durationMs
            store.setMutedUntil(conversationId, until)
        }
    }

    override fun setArchived(
        conversationId: String,
        archived: Boolean,
    ) {
        scope.launch { store.setArchived(conversationId, archived) }
    }

    override fun markRead(conversationId: String) {
        scope.launch { store.markRead(conversationId) }
    }

    override fun markUnread(conversationId: String) {
        scope.launch { store.markUnread(conversationId) }
    }

    override fun markAllRead() {
        scope.launch { store.markAllRead() }
    }

    override fun openArchived() {
        // Forward only when there's something to show.
        if (archivedCount.value > 0) {
            onOpenArchived()
        }
    }

    override fun setPinned(
        conversationId: String,
        pinned: Boolean,
    ) {
        // A pin change reaches the visible order through the store's next emission and the
        // pinned-first step.
        scope.launch { store.setPinned(conversationId, pinned) }
    }
}
