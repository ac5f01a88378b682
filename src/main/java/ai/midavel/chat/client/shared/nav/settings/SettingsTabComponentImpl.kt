/*
 * Builds the settings tab by creating each screen's component in its own Decompose child context
 * and passing it only the stores, clients and preferences it uses. All children are created
 * eagerly, in declaration order, while this object is constructed, and they live under the
 * lifecycle of the context passed in. Several dependencies are shared across children: the same
 * conversation and draft stores reach both profile and storage, and the same secure store reaches
 * profile and notifications. Only the devices child also receives a coroutine scope.
 */
package ai.midavel.chat.client.shared.nav.settings

import ai.midavel.chat.client.shared.chat.ChatDraftStore
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.config.AppConfig
import ai.midavel.chat.client.shared.crypto.PersistedDeviceStore
import ai.midavel.chat.client.shared.crypto.SessionDeviceProvider
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.nav.coroutineScope
import ai.midavel.chat.client.shared.nav.settings.about.AboutSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.about.AboutSettingsComponentImpl
import ai.midavel.chat.client.shared.nav.settings.appearance.AppearanceSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.appearance.AppearanceSettingsComponentImpl
import ai.midavel.chat.client.shared.nav.settings.devices.DevicesSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.devices.DevicesSettingsComponentImpl
import ai.midavel.chat.client.shared.nav.settings.help.HelpSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.help.HelpSettingsComponentImpl
import ai.midavel.chat.client.shared.nav.settings.legal.LegalSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.legal.LegalSettingsComponentImpl
import ai.midavel.chat.client.shared.nav.settings.notifications.NotificationsSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.notifications.NotificationsSettingsComponentImpl
import ai.midavel.chat.client.shared.nav.settings.privacy.PrivacySettingsComponent
import ai.midavel.chat.client.shared.nav.settings.privacy.PrivacySettingsComponentImpl
import ai.midavel.chat.client.shared.nav.settings.profile.ProfileSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.profile.ProfileSettingsComponentImpl
import ai.midavel.chat.client.shared.nav.settings.storage.StorageSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.storage.StorageSettingsComponentImpl
import ai.midavel.chat.client.shared.privacy.PrivacyPreferences
import ai.midavel.chat.client.shared.storage.SecureStore
import ai.midavel.chat.client.shared.theme.ThemePreferences
import ai.midavel.chat.sdk.auth.AuthClient
import ai.midavel.chat.sdk.identity.IdentityClient
import ai.midavel.chat.sdk.session.SessionStore

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.childContext

/**
 * Delegating ComponentContext to componentContext makes this tab use the parent's lifecycle, state
 * keeper and instance keeper as its own. The constructor parameters are not stored as fields; they
 * are only passed on to children during initialisation.
 */
class SettingsTabComponentImpl(
    componentContext: ComponentContext,
    sessionStore: SessionStore,
    authClient: AuthClient,
    identityClient: IdentityClient,
    sessionDeviceProvider: SessionDeviceProvider,
    persistedDeviceStore: PersistedDeviceStore,
    conversationStore: ConversationStore,
    appConfig: AppConfig,
    secureStore: SecureStore,
    draftStore: ChatDraftStore,
    privacyPreferences: PrivacyPreferences,
    themePreferences: ThemePreferences,
    logger: SanitisingLogger,
    onSignedOut: () -> Unit,
) : SettingsTabComponent, ComponentContext by componentContext {

    /**
     * Each childContext key must be unique within this parent, because Decompose registers the
     * child's saved state and retained instances under it. Reusing a key such as profile for
     * another child would clash.
     */
    override val profile: ProfileSettingsComponent =
        ProfileSettingsComponentImpl(
            componentContext.childContext("profile"),
            sessionStore, authClient, identityClient, sessionDeviceProvider,
            persistedDeviceStore, conversationStore, draftStore, secureStore,
            logger, onSignedOut,
        )

    /**
     * The child context is built once inside run and reused both as the component's context and as
     * the source of its scope. Calling childContext("devices") a second time would register the
     * same key twice.
     */
    override val devices: DevicesSettingsComponent = run {
        // The devices scope follows the child's own lifecycle.
        val devicesContext = componentContext.childContext("devices")
        DevicesSettingsComponentImpl(
            devicesContext,
            sessionStore,
            identityClient,
            scope = devicesContext.lifecycle.coroutineScope(),
            logger = logger,
        )
    }

    /**
     * Privacy, storage, notifications and appearance each get only the dependencies they read,
     * plus the shared logger.
     */
    override val privacy: PrivacySettingsComponent =
        PrivacySettingsComponentImpl(
            componentContext.childContext("privacy"),
            identityClient, privacyPreferences, logger,
        )

    override val storage: StorageSettingsComponent =
        StorageSettingsComponentImpl(
            componentContext.childContext("storage"),
            conversationStore, draftStore, logger,
        )

    /**
     * secureStore is shared with the profile child, so both work against the same store instance.
     */
    override val notifications: NotificationsSettingsComponent =
        NotificationsSettingsComponentImpl(
            componentContext.childContext("notifications"),
            secureStore, logger,
        )

    override val appearance: AppearanceSettingsComponent =
        AppearanceSettingsComponentImpl(
            componentContext.childContext("appearance"),
            themePreferences, logger,
        )

    /**
     * Help and About share the same appConfig instance. Help, legal and about are the only
     * children built without the logger.
     */
    override val help: HelpSettingsComponent =
        HelpSettingsComponentImpl(
            componentContext.childContext("help"), appConfig,
        )

    override val legal: LegalSettingsComponent = LegalSettingsComponentImpl(
        componentContext.childContext("legal"),
    )

    override val about: AboutSettingsComponent = AboutSettingsComponentImpl(
        componentContext.childContext("about"), appConfig,
    )
}
