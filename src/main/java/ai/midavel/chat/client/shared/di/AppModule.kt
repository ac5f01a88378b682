/*
 * Builds the Koin module that wires the shared chat client from one AppConfig. The session store
 * sits on the adapted secure store. The token provider reads from that session store and is shared
 * by the gateway HTTP client, the realtime WebSocket client and the push registrar, so all of them
 * see the same session. Nearly every binding is a single, created on its first lookup. The root
 * component is a factory that takes its ComponentContext as a parameter at resolution time. The
 * app-wide coroutine scope is shared by the preferences and the call manager. A few bindings are
 * in-memory or no-op defaults, and the group key store refuses to build in production.
 */
package ai.midavel.chat.client.shared.di

import ai.midavel.chat.client.shared.calling.CallManager
import ai.midavel.chat.client.shared.calling.CallPermissionManager
import ai.midavel.chat.client.shared.calling.NoopCallPermissionManager
import ai.midavel.chat.client.shared.chat.AttachmentPicker
import ai.midavel.chat.client.shared.chat.AudiencePolicyResolver
import ai.midavel.chat.client.shared.chat.ChatDraftStore
import ai.midavel.chat.client.shared.chat.ConversationArchivePolicy
import ai.midavel.chat.client.shared.chat.ConversationContactsAudiencePolicyResolver
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.GroupKeyStore
import ai.midavel.chat.client.shared.chat.IdentityRecipientDirectory
import ai.midavel.chat.client.shared.chat.InMemoryChatDraftStore
import ai.midavel.chat.client.shared.chat.InMemoryGroupKeyStore
import ai.midavel.chat.client.shared.chat.InboxProcessor
import ai.midavel.chat.client.shared.chat.NoopAttachmentPicker
import ai.midavel.chat.client.shared.chat.NoopVoiceNoteRecorder
import ai.midavel.chat.client.shared.chat.ReadReceiptPolicy
import ai.midavel.chat.client.shared.chat.RecipientDirectory
import ai.midavel.chat.client.shared.chat.VoiceNoteRecorder
import ai.midavel.chat.client.shared.config.AppConfig
import ai.midavel.chat.client.shared.config.AppEnvironment
import ai.midavel.chat.client.shared.crypto.DefaultSessionDeviceProvider
import ai.midavel.chat.client.shared.crypto.DeviceFactory
import ai.midavel.chat.client.shared.crypto.PersistedDeviceStore
import ai.midavel.chat.client.shared.crypto.SecureStorePersistedDeviceStore
import ai.midavel.chat.client.shared.crypto.SessionDeviceProvider
import ai.midavel.chat.client.shared.crypto.UniFfiDeviceFactory
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.nav.RootComponent
import ai.midavel.chat.client.shared.nav.RootComponentImpl
import ai.midavel.chat.client.shared.nav.chat.DownloadedAttachmentExporter
import ai.midavel.chat.client.shared.nav.chat.NoopDownloadedAttachmentExporter
import ai.midavel.chat.client.shared.nav.chat.NoopVoiceNotePlayer
import ai.midavel.chat.client.shared.nav.chat.VoiceNotePlayer
import ai.midavel.chat.client.shared.presence.DefaultPresenceHeartbeatPublisher
import ai.midavel.chat.client.shared.presence.PresenceHeartbeatPublisher
import ai.midavel.chat.client.shared.privacy.PrivacyPreferences
import ai.midavel.chat.client.shared.privacy.SecureStorePrivacyPreferences
import ai.midavel.chat.client.shared.push.DefaultPushTokenRegistrar
import ai.midavel.chat.client.shared.push.PushTokenRegistrar
import ai.midavel.chat.client.shared.storage.SecureKeyValueStoreAdapter
import ai.midavel.chat.client.shared.storage.SecureStore
import ai.midavel.chat.client.shared.theme.SecureStoreThemePreferences
import ai.midavel.chat.client.shared.theme.ThemePreferences
import ai.midavel.chat.sdk.auth.AuthClient
import ai.midavel.chat.sdk.calling.CallingClient
import ai.midavel.chat.sdk.crypto.GroupStateStore
import ai.midavel.chat.sdk.crypto.MlsGroupSession
import ai.midavel.chat.sdk.crypto.StatusRecipientCipher
import ai.midavel.chat.sdk.crypto.UniFfiMlsGroupSession
import ai.midavel.chat.sdk.crypto.UniFfiStatusRecipientCipher
import ai.midavel.chat.sdk.identity.IdentityClient
import ai.midavel.chat.sdk.media.MediaClient
import ai.midavel.chat.sdk.media.MediaDownloader
import ai.midavel.chat.sdk.media.MediaUploader
import ai.midavel.chat.sdk.messaging.MessagingClient
import ai.midavel.chat.sdk.presence.PresenceClient
import ai.midavel.chat.sdk.push.PushClient
import ai.midavel.chat.sdk.realtime.KtorWebSocketSessionFactory
import ai.midavel.chat.sdk.realtime.RealtimeClient
import ai.midavel.chat.sdk.realtime.RealtimeIngest
import ai.midavel.chat.sdk.realtime.WebSocketSessionFactory
import ai.midavel.chat.sdk.session.SecureKeyValueStore
import ai.midavel.chat.sdk.session.SessionStore
import ai.midavel.chat.sdk.status.StatusClient
import ai.midavel.chat.sdk.transport.MidavelChatHttpClient
import ai.midavel.chat.sdk.transport.MidavelChatHttpClient.TokenProvider
import ai.midavel.chat.sdk.transport.SessionTokenProvider

import com.arkivanov.decompose.ComponentContext

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** Coroutine scope identifier for the app-lifetime `SupervisorJob` binding. */
const val APP_SCOPE: String = "app"

/**
 * Koin qualifier for the dedicated HTTP client used for media upload/download traffic.
 */
const val MEDIA_UPLOAD_HTTP_CLIENT: String = "media-upload"

/** Koin qualifier for the WebSocket-capable HTTP client used by realtime ingest. */
const val REALTIME_HTTP_CLIENT: String = "realtime"

/**
 * Platform-independent Koin bindings for the shared app graph.
 *
 * The [SanitisingLogger] is chosen from [AppConfig.environment]. The raw [SecureStore] is
 * wrapped by [SecureKeyValueStore] before reaching the SDK-owned [SessionStore].
 */
public fun appModule(config: AppConfig): Module = module {
    // The same config instance passed in is exposed to the graph, while the module also reads its
    // URLs and environment directly through the closure.
    single<AppConfig> { config }
    // The logger is built once per graph, so a change of environment needs a new module rather
    // than a new lookup.
    single<SanitisingLogger> { SanitisingLogger.default(config.environment) }

    single<SecureKeyValueStore> { SecureKeyValueStoreAdapter(get<SecureStore>()) }

    single { SessionStore(get<SecureKeyValueStore>()) }
    // Every client that authenticates gets this one provider, which reads its tokens from the
    // single SessionStore.
    single<TokenProvider> { SessionTokenProvider(get<SessionStore>()) }
    // Both AuthClient and MessagingClient receive this single gateway client, so they share its
    // base URL, token provider and user agent.
    single {
        MidavelChatHttpClient(
            baseUrl = config.gatewayBaseUrl,
            tokenProvider = get<TokenProvider>(),
            userAgent = config.userAgent,
        )
    }
    single { AuthClient(get<MidavelChatHttpClient>()) }
    // Both HttpClient bindings are qualified, so every lookup must name REALTIME_HTTP_CLIENT or
    // MEDIA_UPLOAD_HTTP_CLIENT. The WebSocket plugin pings every 30_000 ms, which is every 30
    // seconds, to keep the connection alive.
    single<HttpClient>(qualifier = named(REALTIME_HTTP_CLIENT)) {
        HttpClient { install(WebSockets) { pingIntervalMillis = 30_000 } }
    }
    single<WebSocketSessionFactory> {
        KtorWebSocketSessionFactory(get<HttpClient>(qualifier = named(REALTIME_HTTP_CLIENT)))
    }
    single {
        RealtimeClient(
            baseUrl = config.realtimeBaseUrl,
            tokenProvider = get<TokenProvider>(),
            sessionFactory = get<WebSocketSessionFactory>(),
        )
    }
    single { MessagingClient(get<MidavelChatHttpClient>()) }
    // Ingest joins the realtime stream to the messaging client, so both must resolve before it
    // does.
    single { RealtimeIngest(get<RealtimeClient>(), get<MessagingClient>()) }
    single<DeviceFactory> { UniFfiDeviceFactory() }

    // A factory builds a new RootComponentImpl on each lookup, using the ComponentContext given as
    // a Koin parameter. Every other argument is resolved by the type of its named parameter, so
    // the roots share the singletons below.
    factory<RootComponent> { (componentContext: ComponentContext) ->
        RootComponentImpl(
            componentContext = componentContext,
            sessionStore = get(),
            secureStore = get(),
            authClient = get(),
            deviceFactory = get(),
            logger = get(),
            appConfig = get(),
            conversationStore = get(),
            groupKeys = get(),
            messaging = get(),
            recipientDirectory = get(),
            realtimeIngest = get(),
            mediaUploader = get(),
            mediaDownloader = get(),
            downloadedAttachmentExporter = get(),
            voiceNotePlayer = get(),
            attachmentPicker = get(),
            voiceNoteRecorder = get(),
            statusClient = get(),
            audienceResolver = get(),
            inboxProcessor = get(),
            identityClient = get(),
            presenceClient = get(),
            presenceHeartbeatPublisher = get(),
            pushTokenRegistrar = get(),
            sessionDeviceProvider = get(),
            persistedDeviceStore = get(),
            draftStore = get(),
            privacyPreferences = get(),
            themePreferences = get(),
            callManager = get(),
        )
    }

    // Drafts live only in process memory and are gone once the graph is discarded.
    single<ChatDraftStore> { InMemoryChatDraftStore() }

    // A SupervisorJob lets one failed child fail without cancelling its siblings. Nothing in this
    // module cancels the scope, so it lasts as long as the graph.
    single<CoroutineScope>(qualifier = named(APP_SCOPE)) { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    // The scope must be fetched by name because the CoroutineScope binding is qualified. The other
    // two arguments are resolved from the constructor's parameter types.
    single<PrivacyPreferences> { SecureStorePrivacyPreferences(get(), get(), get(named(APP_SCOPE))) }
    single<ThemePreferences> { SecureStoreThemePreferences(get(), get(), get(named(APP_SCOPE))) }
    // Both policies are served by the privacy preferences instance.
    single<ConversationArchivePolicy> { get<PrivacyPreferences>() }
    // Because both interfaces resolve to the one preferences singleton, a change of preference is
    // seen by both policies at once.
    single<ReadReceiptPolicy> { get<PrivacyPreferences>() }

    includes(databaseModule)
    // In-memory placeholder; refused in production unless overridden.
    single<GroupKeyStore> {
        // The check runs on first resolution, not when the module loads. A Prod graph therefore
        // fails only when something first asks for a GroupKeyStore.
        requireNonProdOrOverridden(config.environment, "InMemoryGroupKeyStore", "F-mls-group-state")
        InMemoryGroupKeyStore()
    }
    single { IdentityClient(get()) }
    single { PresenceClient(get()) }
    single { PushClient(get()) }
    single<PushTokenRegistrar> {
        val pushClient = get<PushClient>()
        // PushClient is resolved once and captured by both callback objects, whose invoke members
        // are passed as function references.
        DefaultPushTokenRegistrar(
            upsertToken = AppModuleUpsertTokenLambda(pushClient)::invoke,
            revokeToken = AppModuleRevokeTokenLambda(pushClient)::invoke,
            tokenProvider = get(),
            sessionStore = get(),
            logger = get(),
        )
    }
    single<PresenceHeartbeatPublisher> {
        // The heartbeat callback wraps a PresenceClient resolved from the graph. The session store
        // and logger go straight to the publisher.
        DefaultPresenceHeartbeatPublisher(
            heartbeat = AppModulePresenceHeartbeatLambda(get())::invoke,
            sessionStore = get(),
            logger = get(),
        )
    }
    single<RecipientDirectory> {
        // The session is read on each lookup, so the directory always sees the current session
        // rather than the one present when it was built.
        IdentityRecipientDirectory(
            identityClient = get(),
            conversationStore = get(),
            selfUserIdProvider = AppModuleSessionUserIdLambda(get())::invoke,
        )
    }
    // Status audiences: the peers of my 1:1 conversations, fanned out to their devices.
    single<AudiencePolicyResolver> {
        // The resolver gets its own lambda object over the same SessionStore as the recipient
        // directory, so both read the self user id at call time.
        ConversationContactsAudiencePolicyResolver(
            identityClient = get(),
            conversationStore = get(),
            selfUserIdProvider = AppModuleSessionUserIdLambda(get())::invoke,
        )
    }
    single {
        // The six positional lookups are resolved by the InboxProcessor constructor's parameter
        // types, so reordering same-typed parameters would change nothing here.
        InboxProcessor(get(), get(), get(), get(), get(), get())
    }
    single { StatusClient(get()) }
    single<HttpClient>(qualifier = named(MEDIA_UPLOAD_HTTP_CLIENT)) {
        // A plain client with no plugins; the uploader and downloader share this one instance by
        // qualifier.
        HttpClient()
    }
    single { MediaClient(get()) }
    single {
        MediaUploader(get(), get<HttpClient>(qualifier = named(MEDIA_UPLOAD_HTTP_CLIENT)))
    }
    single {
        MediaDownloader(
            get<MediaClient>(),
            get<HttpClient>(qualifier = named(MEDIA_UPLOAD_HTTP_CLIENT)),
        )
    }
    // The callback resolves from this scope lazily, when the session asks for it.
    single<MlsGroupSession> { UniFfiMlsGroupSession(get()) { get<SessionDeviceProvider>().current() } }
    // The session device provider is a single, so the MLS session callback and CallManager read
    // the same current device.
    single<SessionDeviceProvider> { DefaultSessionDeviceProvider(get(), get()) }
    single<PersistedDeviceStore> { SecureStorePersistedDeviceStore(get()) }
    // The cipher takes no dependencies and is created on first use.
    single<StatusRecipientCipher> { UniFfiStatusRecipientCipher() }

    // The pickers / recorder / player / exporter default to no-op bindings.
    single<AttachmentPicker> { NoopAttachmentPicker }
    // These no-op defaults are objects, so each lookup returns the same instance.
    single<VoiceNoteRecorder> { NoopVoiceNoteRecorder }
    single<VoiceNotePlayer> { NoopVoiceNotePlayer }
    single<DownloadedAttachmentExporter> { NoopDownloadedAttachmentExporter }

    // Calling: the permission manager defaults to a no-op binding.
    single { CallingClient(get()) }
    // With the no-op manager, CallManager receives a permission manager that does nothing.
    single<CallPermissionManager> { NoopCallPermissionManager }
    // CallManager runs on the app scope, so its coroutines outlive any single root component.
    single {
        CallManager(
            callingClient = get(),
            scope = get(named(APP_SCOPE)),
            logger = get(),
            permissionManager = get(),
            groupStateStore = get(),
            sessionDeviceProvider = get(),
        )
    }
}

/**
 * Fail-fast guard for the development-only no-op / in-memory stores above: throws an
 * [IllegalStateException] when resolved in the production environment.
 */
fun requireNonProdOrOverridden(env: AppEnvironment, stubName: String, slice: String) {
    // check throws IllegalStateException only for AppEnvironment.Prod. Every other environment
    // returns normally, and the message names the stub and the slice given.
    check(env != AppEnvironment.Prod) {
        "$stubName is a development-only placeholder; production builds MUST override this binding from a platform shell. " +
            "Wait for the $slice slice to land a real implementation, or supply one inline via a Koin module override."
    }
}
