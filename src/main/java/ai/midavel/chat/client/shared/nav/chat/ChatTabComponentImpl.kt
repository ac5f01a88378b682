/*
 * Builds the chat tab's navigation as a Decompose child stack of serializable Config entries that
 * starts at the chat list. createChild turns each entry into a list, archived or thread child
 * component and hands it the shared collaborators. The callbacks passed to those children push
 * onto or pop from the one StackNavigation held here, so every screen change goes through that
 * object. The resulting stack is exposed as a StateFlow built on the lifecycle-bound scope.
 * openConversation lets callers jump straight to a thread by resetting the whole stack.
 */
package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.calling.CallManager
import ai.midavel.chat.client.shared.chat.AttachmentPicker
import ai.midavel.chat.client.shared.chat.ChatDraftStore
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.GroupKeyStore
import ai.midavel.chat.client.shared.chat.ReadReceiptPolicy
import ai.midavel.chat.client.shared.chat.RecipientDirectory
import ai.midavel.chat.client.shared.chat.VoiceNoteRecorder
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.nav.coroutineScope
import ai.midavel.chat.client.shared.nav.toStateFlow
import ai.midavel.chat.sdk.media.MediaDownloader
import ai.midavel.chat.sdk.media.MediaUploader
import ai.midavel.chat.sdk.messaging.MessagingClient
import ai.midavel.chat.sdk.presence.PresenceClient
import ai.midavel.chat.sdk.presence.dto.PresenceSnapshotResponse
import ai.midavel.chat.sdk.realtime.RealtimeIngest
import ai.midavel.chat.sdk.session.SessionStore
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.router.stack.pop
import com.arkivanov.decompose.router.stack.push
import com.arkivanov.decompose.router.stack.replaceAll
import com.arkivanov.decompose.value.Value
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/**
 * Decompose-backed [ChatTabComponent] — owns a local child-stack that
 * swaps between the chat list, the archived chats and a thread.
 *
 * @param store Conversation store (list, thread, outbox).
 * @param presenceClient Presence and typing surface; collaborator for
 *   the thread child.
 * @param callManager Call-orchestration surface. Optional; defaults to
 *   `null`.
 */
class ChatTabComponentImpl(
    componentContext: ComponentContext,
    private val store: ConversationStore,
    private val groupKeys: GroupKeyStore,
    private val messaging: MessagingClient,
    private val sessionStore: SessionStore,
    private val recipientDirectory: RecipientDirectory,
    private val realtimeIngest: RealtimeIngest,
    private val mediaUploader: MediaUploader,
    private val mediaDownloader: MediaDownloader,
    private val downloadedAttachmentExporter: DownloadedAttachmentExporter,
    private val voiceNotePlayer: VoiceNotePlayer,
    private val attachmentPicker: AttachmentPicker,
    private val voiceNoteRecorder: VoiceNoteRecorder,
    private val presenceClient: PresenceClient,
    private val draftStore: ChatDraftStore,
    private val readReceiptPolicy: ReadReceiptPolicy,
    // The user's "Hide previews" default for the chat list.
    private val hideChatListPreviewsFlow: StateFlow<Boolean>,
    private val callManager: CallManager? = null,
    private val logger: SanitisingLogger,
) : ChatTabComponent, ComponentContext by componentContext {

    /**
     * The same scope is handed to the list and thread children and backs the childStack StateFlow,
     * so their coroutines share its lifetime rather than each child's own context.
     */
    private val scope: CoroutineScope = lifecycle.coroutineScope()

    /**
     * The single source of navigation commands for the tab; every child callback below routes
     * through it.
     */
    private val navigation = StackNavigation<Config>()

    /**
     * The serializer lets Decompose save and restore the stack's configs. With handleBackButton
     * set, system back pops the top entry, for example [List, Archived, Thread("a")] becomes
     * [List, Archived]. When only the root List remains, the back press is left for outer
     * handlers.
     */
    private val stack: Value<ChildStack<Config, ChatTabComponent.Child>> = childStack(
        source = navigation,
        serializer = Config.serializer(),
        initialConfiguration = Config.List,
        handleBackButton = true,
        childFactory = ::createChild,
    )

    /**
     * Consumers observe the stack through this flow rather than through Decompose's Value type.
     */
    override val childStack: StateFlow<ChildStack<*, ChatTabComponent.Child>> =
        stack.toStateFlow(scope)

    /**
     * Used for entry from outside the tab, so it ignores whatever history the tab already holds.
     */
    override fun openConversation(conversationId: String) {
        // This discards the current history, so [List, Archived, Thread("a")] becomes [List,
        // Thread("b")], and back from the thread always lands on the list.
        navigation.replaceAll(Config.List, Config.Thread(conversationId))
    }

    /**
     * Decompose calls this for each config entering the stack. The sealed Config makes the when
     * exhaustive, so a new destination fails to compile until a branch is added here.
     */
    private fun createChild(
        config: Config,
        context: ComponentContext,
    ): ChatTabComponent.Child = when (config) {
        is Config.List -> ChatTabComponent.Child.List(
            ChatListComponentImpl(
                componentContext = context,
                scope = scope,
                store = store,
                draftStore = draftStore,
                // Hide-previews user default.
                hideChatListPreviewsFlow = hideChatListPreviewsFlow,
                onOpen = { id -> navigation.push(Config.Thread(id)) },
                // Archived is a tab-local destination, pushed onto the
                // tab's own stack.
                onOpenArchived = { navigation.push(Config.Archived) },
            ),
        )
        is Config.Archived -> ChatTabComponent.Child.Archived(
            ArchivedChatsComponentImpl(
                componentContext = context,
                store = store,
                onOpen = { id -> navigation.push(Config.Thread(id)) },
                onBack = { navigation.pop() },
            ),
        )
        is Config.Thread -> {
            // Captured from the config so each thread child stays bound to the conversation its
            // stack entry names.
            val conversationId = config.conversationId
            // onStartOneOnOneWithPeer runs inside a suspending lambda. It creates the conversation
            // through the store, then switches to Dispatchers.Main before pushing, because
            // Decompose navigation must run on the main thread. presenceFetcher asks for a
            // one-peer snapshot; if no entry comes back, it substitutes an offline response for
            // that peer instead of null. typingFetcher reduces the typing snapshot to sender user
            // ids.
            ChatTabComponent.Child.Thread(
                ChatThreadComponentImpl(
                    componentContext = context,
                    scope = scope,
                    store = store,
                    groupKeys = groupKeys,
                    messaging = messaging,
                    sessionStore = sessionStore,
                    recipientDirectory = recipientDirectory,
                    realtimeIngest = realtimeIngest,
                    mediaUploader = mediaUploader,
                    mediaDownloader = mediaDownloader,
                    downloadedAttachmentExporter = downloadedAttachmentExporter,
                    voiceNotePlayer = voiceNotePlayer,
                    attachmentPicker = attachmentPicker,
                    voiceNoteRecorder = voiceNoteRecorder,
                    draftStore = draftStore,
                    readReceiptPolicy = readReceiptPolicy,
                    logger = logger,
                    conversationId = conversationId,
                    onBack = { navigation.pop() },
                    onStartOneOnOneWithPeer = { peerId ->
                        val conv = store.createOneOnOne(peerId)
                        withContext(Dispatchers.Main) { navigation.push(Config.Thread(conv.id)) }
                    },
                    presenceFetcher = { peerId ->
                        presenceClient.snapshot(listOf(peerId)).firstOrNull()
                            ?: PresenceSnapshotResponse(userId = peerId, online = false, status = "offline")
                    },
                    typingPublisher = { conv, sender, members, at ->
                        presenceClient.publishTyping(conv, sender, members, at)
                    },
                    typingFetcher = { conv ->
                        presenceClient.typingSnapshot(conv).map { it.senderUserId }
                    },
                    callManager = callManager,
                ),
            )
        }
    }

    /**
     * These configs are what the stack serializes and compares. A child is identified by its
     * config's equality, so the data object and data class forms matter.
     */
    @Serializable
    sealed interface Config {
        /**
         * The root entry, used as the initial configuration and kept at the bottom by
         * openConversation.
         */
        @Serializable
        data object List : Config

        /**
         * Two Thread configs with the same conversationId are equal, since equality comes from the
         * data class.
         */
        @Serializable
        data class Thread(val conversationId: String) : Config

        /**
         * Archived chats surface, pushed onto the tab-local stack by
         * the chat list's open-archived callback.
         */
        @Serializable
        data object Archived : Config
    }
}
