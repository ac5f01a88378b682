/*
 * Connects the signed-in shell's pieces: a pages navigation over every TabId whose children come
 * from createTab, two derived flows for the badge and the call, and three background starters run
 * once in init. Every tab component is built from the same store, session and client instances
 * passed into this constructor, so state changed in one tab reaches the others through those
 * objects. Call methods forward to callManager and do nothing when it is null. openConversation
 * combines a tab switch with a call into the Chat tab's component.
 */
package ai.midavel.chat.client.shared.nav

import ai.midavel.chat.client.shared.calling.CallManager
import ai.midavel.chat.client.shared.calling.CallState
import ai.midavel.chat.client.shared.chat.AttachmentPicker
import ai.midavel.chat.client.shared.chat.AudiencePolicyResolver
import ai.midavel.chat.client.shared.chat.ChatDraftStore
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.GroupKeyStore
import ai.midavel.chat.client.shared.chat.InboxProcessor
import ai.midavel.chat.client.shared.chat.RecipientDirectory
import ai.midavel.chat.client.shared.chat.VoiceNoteRecorder
import ai.midavel.chat.client.shared.config.AppConfig
import ai.midavel.chat.client.shared.crypto.PersistedDeviceStore
import ai.midavel.chat.client.shared.crypto.SessionDeviceProvider
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.nav.chat.ChatTabComponentImpl
import ai.midavel.chat.client.shared.nav.chat.DownloadedAttachmentExporter
import ai.midavel.chat.client.shared.nav.chat.VoiceNotePlayer
import ai.midavel.chat.client.shared.nav.settings.SettingsTabComponentImpl
import ai.midavel.chat.client.shared.nav.updates.UpdatesTabComponentImpl
import ai.midavel.chat.client.shared.presence.PresenceHeartbeatPublisher
import ai.midavel.chat.client.shared.privacy.PrivacyPreferences
import ai.midavel.chat.client.shared.push.PushTokenRegistrar
import ai.midavel.chat.client.shared.storage.SecureStore
import ai.midavel.chat.client.shared.theme.ThemePreferences
import ai.midavel.chat.sdk.auth.AuthClient
import ai.midavel.chat.sdk.identity.IdentityClient
import ai.midavel.chat.sdk.media.MediaDownloader
import ai.midavel.chat.sdk.media.MediaUploader
import ai.midavel.chat.sdk.messaging.MessagingClient
import ai.midavel.chat.sdk.presence.PresenceClient
import ai.midavel.chat.sdk.realtime.RealtimeIngest
import ai.midavel.chat.sdk.session.SessionStore
import ai.midavel.chat.sdk.status.StatusClient
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.pages.ChildPages
import com.arkivanov.decompose.router.pages.Pages
import com.arkivanov.decompose.router.pages.PagesNavigation
import com.arkivanov.decompose.router.pages.childPages
import com.arkivanov.decompose.router.pages.select
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Builds the tab components, and for as long as the shell lives (signed in) runs the presence
 * heartbeat, the push-token registration and the inbox processing. Call actions go to
 * [CallManager].
 */
class AppShellComponentImpl(
    componentContext: ComponentContext,
    private val scope: CoroutineScope,
    private val conversationStore: ConversationStore,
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
    private val statusClient: StatusClient,
    private val audienceResolver: AudiencePolicyResolver,
    inboxProcessor: InboxProcessor,
    private val authClient: AuthClient,
    private val identityClient: IdentityClient,
    private val presenceClient: PresenceClient,
    presenceHeartbeatPublisher: PresenceHeartbeatPublisher,
    pushTokenRegistrar: PushTokenRegistrar,
    private val sessionDeviceProvider: SessionDeviceProvider,
    private val persistedDeviceStore: PersistedDeviceStore,
    private val appConfig: AppConfig,
    private val secureStore: SecureStore,
    private val draftStore: ChatDraftStore,
    private val privacyPreferences: PrivacyPreferences,
    private val themePreferences: ThemePreferences,
    private val callManager: CallManager?,
    private val logger: SanitisingLogger,
    private val onSignedOut: () -> Unit,
) : AppShellComponent, ComponentContext by componentContext {
    // Ends with the shell, so the background work below stops on sign-out.
    private val shellScope = lifecycle.coroutineScope()

    // Only the selection changes through it; the list of pages stays TabId.entries for the shell's
    // life.
    private val navigation = PagesNavigation<TabId>()

    // With a null serializer the selected page is not saved, so a restored shell starts again at
    // index 0, the first TabId entry. Each page's component comes from createTab with a child
    // context of its own, and the result is exposed as a StateFlow tied to shellScope.
    override val pages: StateFlow<ChildPages<*, AppShellComponent.Tab>> =
        childPages(
            source = navigation,
            serializer = null,
            initialPages = { Pages(items = TabId.entries, selectedIndex = 0) },
            childFactory = ::createTab,
        ).toStateFlow(shellScope)

    // Eager sharing keeps the sum current from creation, with 0 until the store first emits; for
    // example, chats with unread counts 2, 0 and 5 give a badge of 7.
    override val chatUnreadCount: StateFlow<Int> =
        conversationStore.conversations()
            .map { list -> list.sumOf { it.unreadCount } }
            .stateIn(shellScope, SharingStarted.Eagerly, 0)

    // Without a call manager the state is a fixed Idle flow that never changes, and every call
    // action below does nothing.
    override val callState: StateFlow<CallState> = callManager?.state ?: MutableStateFlow(CallState.Idle)

    init {
        // The heartbeat takes both shellScope and the shell's lifecycle, so it ends when the shell
        // is destroyed.
        presenceHeartbeatPublisher.start(shellScope, lifecycle)
        // On the root's scope: the revoke that follows sign-out runs after this shell is gone.
        pushTokenRegistrar.start(scope, lifecycle)
        // Inbox processing lives on shellScope and stops with the shell at sign-out.
        inboxProcessor.start(shellScope)
    }

    override fun selectTab(tab: TabId) {
        // The index is the tab's position in TabId.entries, the same list and order initialPages
        // uses, so index and tab always match.
        navigation.select(index = TabId.entries.indexOf(tab))
    }

    override fun openConversation(conversationId: String) {
        selectTab(TabId.Chat)
        // Reads the pages right after selecting; if no page holds a Chat instance at that moment,
        // firstNotNullOfOrNull yields null and the conversation is not opened, though the tab is
        // still selected.
        pages.value.items.firstNotNullOfOrNull { it.instance as? AppShellComponent.Tab.Chat }
            ?.component?.openConversation(conversationId)
    }

    override fun connectCall() {
        callManager?.connectCall()
    }

    // Here and in dismissCall the manager method has a different name, declineIncoming and
    // dismiss; the other actions map one to one.
    override fun declineCall() {
        callManager?.declineIncoming()
    }

    override fun hangUp() {
        callManager?.hangUp()
    }

    override fun toggleMute() {
        callManager?.toggleMute()
    }

    override fun toggleSpeaker() {
        callManager?.toggleSpeaker()
    }

    override fun toggleVideo() {
        callManager?.toggleVideo()
    }

    override fun dismissCall() {
        callManager?.dismiss()
    }

    // Called by childPages with each page's own child context; Work and Shop ignore it.
    private fun createTab(tab: TabId, ctx: ComponentContext): AppShellComponent.Tab = when (tab) {
        // Privacy preferences serve twice: as the read-receipt policy and, through
        // hideChatListPreviews, as the flow that hides list previews.
        TabId.Chat -> AppShellComponent.Tab.Chat(
            ChatTabComponentImpl(
                componentContext = ctx,
                store = conversationStore,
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
                presenceClient = presenceClient,
                draftStore = draftStore,
                readReceiptPolicy = privacyPreferences,
                hideChatListPreviewsFlow = privacyPreferences.hideChatListPreviews,
                callManager = callManager,
                logger = logger,
            ),
        )
        // These two tabs are created with no context and no dependencies.
        TabId.Work -> AppShellComponent.Tab.Work(WorkTabComponentImpl())
        TabId.Shop -> AppShellComponent.Tab.Shop(ShopTabComponentImpl())
        // Shares the same session store instance that the Chat and Settings tabs receive.
        TabId.Updates -> AppShellComponent.Tab.Updates(
            UpdatesTabComponentImpl(
                componentContext = ctx,
                statusClient = statusClient,
                sessionStore = sessionStore,
                audienceResolver = audienceResolver,
                logger = logger,
            ),
        )
        // Settings is the only tab given onSignedOut, along with the auth, identity, device and
        // config objects.
        TabId.Settings -> AppShellComponent.Tab.Settings(
            SettingsTabComponentImpl(
                componentContext = ctx,
                sessionStore = sessionStore,
                authClient = authClient,
                identityClient = identityClient,
                sessionDeviceProvider = sessionDeviceProvider,
                persistedDeviceStore = persistedDeviceStore,
                conversationStore = conversationStore,
                appConfig = appConfig,
                secureStore = secureStore,
                draftStore = draftStore,
                privacyPreferences = privacyPreferences,
                themePreferences = themePreferences,
                logger = logger,
                onSignedOut = onSignedOut,
            ),
        )
    }
}
