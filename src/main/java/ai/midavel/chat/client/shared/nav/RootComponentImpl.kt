/*
 * Acts as the app's root navigator. It keeps a Decompose child stack that is always in one of
 * three configs (Bootstrap, Onboarding or AppShell) and builds each child from the injected
 * dependencies. Callbacks from those children swap the whole stack with replaceAll: after the
 * bootstrap session check, after onboarding finishes and after sign-out. Deep links are parsed and
 * sent to the mounted AppShell. When AppShell isn't active yet, the link is held in
 * pendingDeepLink and replayed once the stack switches to AppShell.
 */
package ai.midavel.chat.client.shared.nav

import ai.midavel.chat.client.shared.calling.CallManager
import ai.midavel.chat.client.shared.chat.AttachmentPicker
import ai.midavel.chat.client.shared.chat.AudiencePolicyResolver
import ai.midavel.chat.client.shared.chat.ChatDraftStore
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.GroupKeyStore
import ai.midavel.chat.client.shared.chat.InboxProcessor
import ai.midavel.chat.client.shared.chat.RecipientDirectory
import ai.midavel.chat.client.shared.chat.VoiceNoteRecorder
import ai.midavel.chat.client.shared.config.AppConfig
import ai.midavel.chat.client.shared.crypto.DeviceFactory
import ai.midavel.chat.client.shared.crypto.PersistedDeviceStore
import ai.midavel.chat.client.shared.crypto.SessionDeviceProvider
import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.nav.chat.DownloadedAttachmentExporter
import ai.midavel.chat.client.shared.nav.chat.VoiceNotePlayer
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
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.router.stack.replaceAll
import com.arkivanov.decompose.value.Value
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * Root navigator. States:
 *
 *   • `Bootstrap` — first frame.
 *   • `Onboarding` — sign-in flow.
 *   • `AppShell` — authenticated shell with tabs.
 *
 * Default state on first launch is `Bootstrap`. After bootstrap
 * resolves to either "no session" (→ `Onboarding`) or "session present"
 * (→ `AppShell`), we replace the whole stack.
 */
public class RootComponentImpl(
    componentContext: ComponentContext,
    private val sessionStore: SessionStore,
    private val secureStore: SecureStore,
    private val authClient: AuthClient,
    private val deviceFactory: DeviceFactory,
    private val logger: SanitisingLogger,
    private val appConfig: AppConfig,
    private val conversationStore: ConversationStore,
    private val groupKeys: GroupKeyStore,
    private val messaging: MessagingClient,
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
    private val inboxProcessor: InboxProcessor,
    private val identityClient: IdentityClient,
    private val presenceClient: PresenceClient,
    private val presenceHeartbeatPublisher: PresenceHeartbeatPublisher,
    private val pushTokenRegistrar: PushTokenRegistrar,
    private val sessionDeviceProvider: SessionDeviceProvider,
    private val persistedDeviceStore: PersistedDeviceStore,
    private val draftStore: ChatDraftStore,
    private val privacyPreferences: PrivacyPreferences,
    private val themePreferences: ThemePreferences,
    private val callManager: CallManager? = null,
) : RootComponent, ComponentContext by componentContext {

    // Holds at most one deep-link URI. A newer pre-auth link overwrites an older one. It is only
    // ever set after the URI has parsed, so a replay will parse it again.
    private var pendingDeepLink: String? = null

    // Returns false only when the URI doesn't parse. Both a stashed link and a link that falls
    // back to the Chat tab return true, so callers can't tell a routed link from a deferred one.
    override fun handleDeepLink(uri: String): Boolean {
        val parsed = DeepLink.parse(uri)
        if (parsed == null) {
            // Only a fixed event field is logged here, never the rejected URI itself.
            logger.warn(
                message = "deeplink router rejected URI",
                fields = listOf(LogField.Safe(key = "event", value = "deeplink_parse_failed")),
            )
            return false
        }
        // Reads the stack's current active child directly, so the result depends on whether a
        // replaceAll has already happened.
        val activeChild = stack.value.active.instance
        // Pre-auth stash: a deep link that arrives before sign-in
        // shouldn't be dropped. Stash the URI and replay once we
        // mount AppShell.
        if (activeChild !is RootComponent.Child.AppShell) {
            // This covers both Bootstrap and Onboarding as the active child.
            pendingDeepLink = uri
            logger.info(
                message = "deeplink router stashed pre-auth deep-link for replay",
                fields = listOf(LogField.Safe(key = "event", value = "deeplink_stashed")),
            )
            return true
        }
        // The when covers every Target subtype, so adding a subtype makes this expression fail to
        // compile until it gets a branch.
        return when (val target = parsed.target) {
            is DeepLink.Target.Conversation -> handleConversationDeepLink(
                conversationId = target.conversationId,
                appShell = activeChild.component,
            )
        }
    }

    // Called only while AppShell is the active child, which handleDeepLink checks before passing
    // its component in.
    private fun handleConversationDeepLink(
        conversationId: String,
        appShell: AppShellComponent,
    ): Boolean {
        // Checks the store's current snapshot of conversations. An id that hasn't reached the
        // store yet at this moment takes the fallback path below.
        val known = conversationStore.conversations().value.any { it.id == conversationId }
        if (!known) {
            // The conversation isn't in the local store; fall back to
            // the Chat tab instead of opening it.
            logger.warn(
                message = "deeplink router could not resolve conversation",
                fields = listOf(LogField.Safe(key = "event", value = "deeplink_unknown_conversation")),
            )
            appShell.selectTab(TabId.Chat)
            return true
        }
        appShell.openConversation(conversationId)
        // Only the first DEEPLINK_ID_PREFIX_LEN characters are logged. For example, "abcdef123456"
        // is logged as "abcdef12", and an id of 8 characters or fewer is logged whole.
        logger.info(
            message = "deeplink router routed to conversation",
            fields = listOf(
                LogField.Safe(key = "event", value = "deeplink_routed"),
                LogField.Safe(key = "conversation_id_prefix", value = conversationId.take(DEEPLINK_ID_PREFIX_LEN)),
            ),
        )
        return true
    }

    // Declared before navigation and stack, because stack.toStateFlow(scope) and every child
    // created by createChild read it during construction.
    private val scope = componentContext.lifecycle.coroutineScope()

    // All stack changes in this class go through this navigation via replaceAll, so the stack
    // never holds more than one config.
    private val navigation = StackNavigation<Config>()

    // The back button is handled by the stack, but with a single entry there is nothing to pop.
    private val stack = childStack(
        source = navigation,
        serializer = Config.serializer(),
        initialConfiguration = Config.Bootstrap,
        handleBackButton = true,
        childFactory = ::createChild,
    )

    // Exposes the Decompose Value as a StateFlow that is collected in the root scope.
    override val childStack: StateFlow<ChildStack<*, RootComponent.Child>> =
        stack.toStateFlow(scope)

    // The stack calls this for each config it creates. Every child gets the root's scope rather
    // than a scope tied to ctx, along with a callback to one of this class's navigation handlers.
    private fun createChild(
        config: Config,
        ctx: ComponentContext,
    ): RootComponent.Child = when (config) {
        Config.Bootstrap -> RootComponent.Child.Bootstrap(
            BootstrapComponentImpl(
                componentContext = ctx,
                secureStore = secureStore,
                scope = scope,
                onAccepted = ::onBootstrapAccepted,
            ),
        )
        // isPrimaryDevice comes from appConfig, and onFinished leads to the AppShell switch plus a
        // deep-link replay.
        Config.Onboarding -> RootComponent.Child.Onboarding(
            OnboardingComponentImpl(
                componentContext = ctx,
                scope = scope,
                authClient = authClient,
                deviceFactory = deviceFactory,
                sessionStore = sessionStore,
                persistedDeviceStore = persistedDeviceStore,
                logger = logger,
                isPrimaryDevice = appConfig.isPrimaryDevice,
                onFinished = ::onOnboardingFinished,
            ),
        )
        // AppShell gets most of the constructor's dependencies. callManager is passed through even
        // when it is null.
        Config.AppShell -> RootComponent.Child.AppShell(
            AppShellComponentImpl(
                componentContext = ctx,
                scope = scope,
                conversationStore = conversationStore,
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
                statusClient = statusClient,
                audienceResolver = audienceResolver,
                inboxProcessor = inboxProcessor,
                authClient = authClient,
                identityClient = identityClient,
                presenceClient = presenceClient,
                presenceHeartbeatPublisher = presenceHeartbeatPublisher,
                pushTokenRegistrar = pushTokenRegistrar,
                sessionDeviceProvider = sessionDeviceProvider,
                persistedDeviceStore = persistedDeviceStore,
                appConfig = appConfig,
                secureStore = secureStore,
                draftStore = draftStore,
                privacyPreferences = privacyPreferences,
                themePreferences = themePreferences,
                callManager = callManager,
                logger = logger,
                onSignedOut = ::onSignedOut,
            ),
        )
    }

    // The configs are serializable because childStack needs Config.serializer() to save and
    // restore the stack. Using data objects makes a restored config equal to the original.
    @Serializable
    sealed interface Config {
        @Serializable public data object Bootstrap : Config

        @Serializable public data object Onboarding : Config

        @Serializable public data object AppShell : Config
    }

    // Wired as AppShell's onSignedOut callback. Replacing the stack with Onboarding removes the
    // AppShell child.
    private fun onSignedOut() {
        // Drop any pending deep link.
        pendingDeepLink = null
        // Clear the stack and re-mount onboarding from scratch, on the main thread: sign-out calls
        // back from wherever its last network call resumed.
        scope.launch { navigation.replaceAll(Config.Onboarding) }
    }

    // Wired as Bootstrap's onAccepted callback. The theme reload, session load and navigation all
    // run in order inside one coroutine on the root scope.
    private fun onBootstrapAccepted() {
        scope.launch {
            // The theme chosen on the bootstrap screen takes effect now.
            themePreferences.reload()
            // A null session sends the user to sign-in. Any non-null session goes straight to the
            // shell, with no further check here.
            val session = sessionStore.load()
            if (session == null) {
                // Any stashed link is kept here and replayed later from onOnboardingFinished.
                navigation.replaceAll(Config.Onboarding)
            } else {
                navigation.replaceAll(Config.AppShell)
                // Has to come after replaceAll, because the replay only proceeds when the active
                // child is already AppShell.
                replayPendingDeepLink()
            }
        }
    }

    private companion object {
        /** Number of leading conversation-id characters included in
         *  deep-link routing logs. */
        const val DEEPLINK_ID_PREFIX_LEN = 8
    }

    // Unlike the other handlers, this navigates directly on the caller's thread rather than
    // through scope.launch.
    private fun onOnboardingFinished() {
        navigation.replaceAll(Config.AppShell)
        // Dispatch any deep link that arrived before the user signed in.
        replayPendingDeepLink()
    }

    /**
     * Replays the stashed deep-link URI (if any) through [handleDeepLink]
     * once the active child is `AppShell`.
     *
     * If `AppShell` is not yet active, the stash is kept and nothing
     * is replayed.
     */
    internal fun replayPendingDeepLink() {
        // If nothing is stashed, returns at once without logging.
        val pending = pendingDeepLink ?: return
        // When this check fails, the stash is left in place for a later call.
        if (stack.value.active.instance !is RootComponent.Child.AppShell) {
            logger.debug(
                message = "deeplink router skipped replay (stack not yet AppShell)",
                fields = listOf(LogField.Safe(key = "event", value = "deeplink_replay_skipped")),
            )
            return
        }
        // Cleared before handleDeepLink runs, so each stashed URI is dispatched at most once.
        pendingDeepLink = null
        logger.info(
            message = "deeplink router replaying stashed deep-link after stack transition",
            fields = listOf(LogField.Safe(key = "event", value = "deeplink_replayed")),
        )
        // Because AppShell is active, handleDeepLink routes the link instead of stashing it again.
        // The recursion therefore goes only one level deep, and its Boolean result is ignored.
        handleDeepLink(pending)
    }
}
