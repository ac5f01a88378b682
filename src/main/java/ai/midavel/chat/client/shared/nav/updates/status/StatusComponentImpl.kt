/*
 * Holds the status screen's state as three private MutableStateFlows, exposed read-only, plus a
 * self user id derived from session snapshots through SelfUserIdFlow and shared eagerly in the
 * given scope. Each suspend action writes its outcome into these holders rather than throwing:
 * coroutine cancellation is rethrown, and any other throwable becomes an Error state. publish
 * validates the resolved audience but never calls StatusClient, so every path ends in an Error.
 * loadViewers also logs a breadcrumb and classifies HTTP failures into owner-mismatch, not-found
 * or retryable.
 */
package ai.midavel.chat.client.shared.nav.updates.status

import ai.midavel.chat.client.shared.chat.AudiencePolicyResolver
import ai.midavel.chat.client.shared.chat.AudiencePreview
import ai.midavel.chat.client.shared.config.AppEnvironment
import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.sdk.session.SessionStore
import ai.midavel.chat.sdk.status.StatusClient
import ai.midavel.chat.sdk.status.dto.StatusPost
import ai.midavel.chat.sdk.transport.MidavelChatHttpException
import com.arkivanov.decompose.ComponentContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Production [StatusComponent] backed by [StatusClient] + the
 * [AudiencePolicyResolver].
 *
 * ## Audience-send gate
 *
 * Publishing fails closed: every publish path resolves the policy to a
 * device-id list, then bails to an [StatusUiState.Error] without sending
 * anything.
 *
 * ## Log emission
 *
 * A failed viewer load emits a bounded-cardinality breadcrumb carrying
 * the upstream-exception type (only [LogField.Safe] entries).
 */
public class StatusComponentImpl(
    componentContext: ComponentContext,
    private val scope: CoroutineScope,
    private val statusClient: StatusClient,
    private val sessionStore: SessionStore,
    private val audienceResolver: AudiencePolicyResolver,
    private val logger: SanitisingLogger =
        SanitisingLogger.default(AppEnvironment.Prod),
) : StatusComponent, ComponentContext by componentContext {

    /**
     * Replaced wholesale by refreshInbox and narrowed by delete; nothing appends to it.
     */
    private val postsHolder = MutableStateFlow<List<StatusPost>>(emptyList())
    override val posts: StateFlow<List<StatusPost>> = postsHolder.asStateFlow()

    /**
     * Shared by refreshInbox, publish and delete, so whichever call writes last decides what the
     * UI shows.
     */
    private val stateHolder = MutableStateFlow<StatusUiState>(StatusUiState.Idle)
    override val state: StateFlow<StatusUiState> = stateHolder.asStateFlow()

    /**
     * Kept apart from stateHolder so viewer loading and closing never disturb the inbox or publish
     * state.
     */
    private val viewersHolder = MutableStateFlow<ViewersUiState>(ViewersUiState.Idle)
    override val viewers: StateFlow<ViewersUiState> = viewersHolder.asStateFlow()

    // Derive selfUserId from session snapshots (reactive to sign-out),
    // shared eagerly and seeded with the current snapshot's user id.
    private val selfUserIdHolder: StateFlow<String?> =
        SelfUserIdFlow(sessionStore.snapshots())
            .stateIn(
                scope = scope,
                started = SharingStarted.Eagerly,
                initialValue = sessionStore.current()?.userId,
            )
    /**
     * Exposes the same shared StateFlow, so every collector observes one upstream subscription to
     * the session snapshots.
     */
    override val selfUserId: StateFlow<String?> = selfUserIdHolder

    /**
     * Goes Loading, then Idle on success or a retryable Error; on failure postsHolder is left as
     * it was, so the previous list stays visible.
     */
    override suspend fun refreshInbox() {
        stateHolder.value = StatusUiState.Loading
        try {
            val inbox = statusClient.fetchInbox()
            // The per-device wire shape is rendered verbatim, without aggregates.
            postsHolder.value = inbox.posts.map { v ->
                StatusPost(
                    v.statusId,
                    v.authorUserId,
                    v.createdAtMs,
                    v.expiresAtMs,
                    emptyList(),
                    null,
                    null,
                )
            }
            // Set only after posts are assigned, so Idle never appears before the new list does.
            stateHolder.value = StatusUiState.Idle
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
            // Rethrown so a cancelled scope stops the coroutine instead of surfacing as an Error
            // state.
            throw cancellation
        } catch (cause: Throwable) {
            // The cause is dropped here without logging, unlike in loadViewers.
            stateHolder.value = StatusUiState.Error(
                message = "Couldn't load status",
                isRetryable = true,
            )
        }
    }

    /**
     * Does not set Loading. Checks run in order: resolver failure (retryable), empty list, then
     * size above MAX_AUDIENCE_SIZE (both not retryable). For example, 1025 devices yields "too
     * large (1025; max 1024)", while 3 devices reaches the final Error carrying
     * resolvedDeviceCount 3.
     */
    override suspend fun publish(content: String, audience: AudiencePolicy) {
        // Resolve the policy locally so a user-visible error surfaces
        // when the audience is empty.
        val ownDeviceId = sessionStore.current()?.deviceId ?: ""
        // With no current session, the resolver receives an empty own device id.
        val devices = try {
            audienceResolver.resolve(audience, ownDeviceId)
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
            throw cancellation
        } catch (cause: Throwable) {
            stateHolder.value = StatusUiState.Error(
                message = "Couldn't resolve status audience — please retry",
                isRetryable = true,
            )
            return
        }
        if (devices.isEmpty()) {
            stateHolder.value = StatusUiState.Error(
                message = "Status audience is empty — add a contact before publishing",
                isRetryable = false,
            )
            return
        }
        if (devices.size > MAX_AUDIENCE_SIZE) {
            stateHolder.value = StatusUiState.Error(
                message = "Status audience is too large (${devices.size}; max $MAX_AUDIENCE_SIZE)",
                isRetryable = false,
            )
            return
        }
        // Audience-send is not wired — fail closed for every policy.
        stateHolder.value = StatusUiState.Error(
            message = "Status publishing requires a feature update",
            isRetryable = false,
            resolvedDeviceCount = devices.size,
        )
    }

    /**
     * The local list is filtered only after the server call returns, so a failed delete leaves the
     * post shown. An id that is not in the list makes the filter a no-op.
     */
    override suspend fun delete(statusId: String) {
        try {
            statusClient.deleteStatus(statusId)
            postsHolder.value = postsHolder.value.filterNot { it.statusId == statusId }
            stateHolder.value = StatusUiState.Idle
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
            throw cancellation
        } catch (cause: Throwable) {
            stateHolder.value = StatusUiState.Error(
                message = "Couldn't delete status",
                isRetryable = true,
            )
        }
    }

    /**
     * Returns null both when the resolver returns null and when it throws, so callers cannot tell
     * the two apart.
     */
    override suspend fun previewAudience(policy: AudiencePolicy): AudiencePreview? {
        val ownDeviceId = sessionStore.current()?.deviceId ?: ""
        return try {
            audienceResolver.previewAudience(policy, ownDeviceId)
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
            throw cancellation
        } catch (cause: Throwable) {
            null
        }
    }

    /**
     * Ready uses the statusId from the response rather than the argument, while Error uses the
     * argument.
     */
    override suspend fun loadViewers(statusId: String) {
        viewersHolder.value = ViewersUiState.Loading
        try {
            val response = statusClient.listViewers(statusId)
            viewersHolder.value = ViewersUiState.Ready(
                statusId = response.statusId,
                viewers = response.viewers.map { receipt ->
                    StatusViewerRow(
                        viewerDeviceId = receipt.viewerDeviceId,
                        viewedAtMs = receipt.viewedAtMs,
                    )
                },
            )
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
            throw cancellation
        } catch (cause: Throwable) {
            // Only constant or class-name values are logged. An anonymous exception class has no
            // simpleName, so it is logged as "unknown".
            logger.warn(
                message = "updates.status.viewers.load.failed",
                fields = listOf(
                    LogField.Safe("outcome", "error"),
                    LogField.Safe("errorType", cause::class.simpleName ?: "unknown"),
                ),
            )
            // Forbidden and NotFound are treated as final, and every other failure stays
            // retryable. For example, a timeout gives both flags false and isRetryable true.
            val isOwnerMismatch = cause is MidavelChatHttpException.Forbidden
            val isNotFound = cause is MidavelChatHttpException.NotFound
            viewersHolder.value = ViewersUiState.Error(
                statusId = statusId,
                isOwnerMismatch = isOwnerMismatch,
                isNotFound = isNotFound,
                isRetryable = !isOwnerMismatch && !isNotFound,
            )
        }
    }

    /**
     * The guard skips writing Idle when the state is already Idle.
     */
    override fun closeViewers() {
        if (viewersHolder.value != ViewersUiState.Idle) viewersHolder.value = ViewersUiState.Idle
    }

    /**
     * Limits how many resolved devices publish accepts; anything above it stops with a
     * non-retryable Error.
     */
    private companion object {
        /**
         * Maximum number of resolved audience devices accepted by [publish].
         */
        const val MAX_AUDIENCE_SIZE: Int = 1024
    }
}
