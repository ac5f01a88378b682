/*
 * Builds the Updates tab's children once, at construction: a live status component and two
 * anonymous placeholder objects with fixed text. The class delegates ComponentContext to the
 * context it is given, so lifecycle refers to that context's lifecycle. A coroutine scope is
 * derived from that lifecycle and handed to the status child, together with a child context keyed
 * "status" and the injected client, session store, resolver and logger.
 */
package ai.midavel.chat.client.shared.nav.updates

import ai.midavel.chat.client.shared.chat.AudiencePolicyResolver
import ai.midavel.chat.client.shared.config.AppEnvironment
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.nav.coroutineScope
import ai.midavel.chat.client.shared.nav.updates.status.StatusComponent
import ai.midavel.chat.client.shared.nav.updates.status.StatusComponentImpl
import ai.midavel.chat.sdk.session.SessionStore
import ai.midavel.chat.sdk.status.StatusClient

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.childContext

import kotlinx.coroutines.CoroutineScope

/**
 * Implementation of [UpdatesTabComponent]. Owns a live [StatusComponent]
 * child with the real [StatusClient] wired in; [SocialManagerComponent] and
 * [StreamsComponent] remain placeholder stubs.
 */
internal class UpdatesTabComponentImpl(
    componentContext: ComponentContext,
    statusClient: StatusClient,
    sessionStore: SessionStore,
    audienceResolver: AudiencePolicyResolver,
    private val logger: SanitisingLogger = SanitisingLogger.default(AppEnvironment.Prod),
) : UpdatesTabComponent, ComponentContext by componentContext {

    /**
     * Declared before statusComponent because Kotlin runs property initializers in declaration
     * order, and the child reads scope while it is being built.
     */
    private val scope: CoroutineScope = lifecycle.coroutineScope()

    /**
     * In Decompose a child key must be unique among a context's children, so any new child here
     * needs a key other than "status".
     */
    override val statusComponent: StatusComponent = StatusComponentImpl(
        componentContext = componentContext.childContext("status"),
        scope = scope,
        statusClient = statusClient,
        sessionStore = sessionStore,
        audienceResolver = audienceResolver,
        logger = logger,
    )

    /**
     * Both placeholders are built here with constant text and take no part in the lifecycle or the
     * scope.
     */
    override val socialManager: SocialManagerComponent = object : SocialManagerComponent {
        override val placeholder: String = "Coming in F-social-manager"
    }

    override val streams: StreamsComponent = object : StreamsComponent {
        override val placeholder: String = "Coming in F-streams"
    }
}
