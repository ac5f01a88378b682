package ai.midavel.chat.client.shared.nav.settings.profile

import ai.midavel.chat.client.shared.chat.ChatDraftStore
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.crypto.PersistedDeviceStore
import ai.midavel.chat.client.shared.crypto.SessionDeviceProvider
import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.storage.SecureStore
import ai.midavel.chat.sdk.auth.AuthClient
import ai.midavel.chat.sdk.identity.IdentityClient
import ai.midavel.chat.sdk.identity.dto.UserProfileResponse
import ai.midavel.chat.sdk.session.SessionStore
import com.arkivanov.decompose.ComponentContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

public class ProfileSettingsComponentImpl(
    componentContext: ComponentContext,
    private val sessionStore: SessionStore,
    private val authClient: AuthClient,
    private val identityClient: IdentityClient,
    private val sessionDeviceProvider: SessionDeviceProvider,
    private val persistedDeviceStore: PersistedDeviceStore,
    private val conversationStore: ConversationStore,
    private val draftStore: ChatDraftStore,
    private val secureStore: SecureStore,
    private val logger: SanitisingLogger,
    private val onSignedOut: () -> Unit,
) : ProfileSettingsComponent, ComponentContext by componentContext {

    /**
     * Stays Loading until refresh runs for the first time.
     */
    private val stateHolder = MutableStateFlow<ProfileUiState>(ProfileUiState.Loading)
    override val state: StateFlow<ProfileUiState> = stateHolder.asStateFlow()

    override suspend fun refresh() {
        // Any earlier Ready or Error is replaced first, so a stale profile is never shown while
        // reloading.
        stateHolder.value = ProfileUiState.Loading
        val snapshot = sessionStore.current()
        if (snapshot == null) {
            // Without a session there is no userId to request, so the error is marked not
            // retryable.
            stateHolder.value = ProfileUiState.Error("Not signed in", isRetryable = false)
            return
        }
        // Catch any throwable from loading so CancellationException is
        // rethrown and a real failure becomes a typed retryable error state.
        try {
            val profile = identityClient.getProfile(snapshot.userId)
            // Assert the response identity matches the snapshot user before rendering.
            if (profile.userId != snapshot.userId) {
                stateHolder.value = ProfileUiState.Error("Couldn't load profile", isRetryable = true)
                return
            }

            // The display name is kept locally under a namespaced SecureStore
            // key. Absent or empty → null.
            val displayName = try {
                // A failed read is logged and treated as an absent name, so the rest of the
                // profile still renders.
                secureStore.get("midavel.prefs.v1.profile.display_name")?.takeIf { it.isNotEmpty() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.warn(
                    "profile display-name read failed",
                    listOf(
                        LogField.Safe("event", "profile_display_name_read_failed"),
                        LogField.Safe("error_class", e::class.simpleName ?: "Unknown"),
                    ),
                )
                null
            }

            stateHolder.value = ProfileUiState.Ready(
                userId = snapshot.userId,
                deviceId = snapshot.deviceId,
                displayName = displayName,
                primaryDeviceId = null,
                deletionRequestedAtMs = profile.deletionRequestedAtMs,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            stateHolder.value = ProfileUiState.Error("Couldn't load profile", isRetryable = true)
        }
    }

    override suspend fun setDisplayName(displayName: String) {
        // Empty string clears the persisted name. The write runs under
        // NonCancellable so it completes even if the caller is cancelled.
        //
        // Snapshot the prior state and restore it on failure, so the UI never
        // shows a name that wasn't persisted. CancellationException is always
        // re-thrown.
        val previous = stateHolder.value
        try {
            withContext(NonCancellable) {
                if (displayName.isEmpty()) {
                    secureStore.remove("midavel.prefs.v1.profile.display_name")
                } else {
                    secureStore.put("midavel.prefs.v1.profile.display_name", displayName)
                }
            }
            // State is read again after the suspending write instead of reusing previous, because
            // it may have changed in the meantime. If it is no longer Ready, the name is stored
            // but the UI is not updated.
            val current = stateHolder.value
            if (current is ProfileUiState.Ready) {
                stateHolder.value = current.copy(
                    displayName = displayName.ifEmpty { null },
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.warn(
                "profile display-name persist failed",
                listOf(
                    LogField.Safe("event", "profile_display_name_persist_failed"),
                    LogField.Safe("error_class", e::class.simpleName ?: "Unknown"),
                ),
            )
            // Roll back so the UI never shows a name that wasn't persisted.
            val now = stateHolder.value
            if (now is ProfileUiState.Ready && previous is ProfileUiState.Ready) {
                stateHolder.value = now.copy(displayName = previous.displayName)
            }
        }
    }

    override suspend fun requestDeletion() {
        // Delegate to the shared helper so request/cancel diverge ONLY in
        // the mutation they invoke (and the failure copy/event name).
        applyDeletionMutation(
            mutate = { userId -> identityClient.requestAccountDeletion(userId) },
            errorEvent = "profile_settings_deletion_request_failed",
            errorMessage = "Couldn't submit deletion request",
        )
    }

    override suspend fun cancelDeletion() {
        // Delegate to the shared helper (identical structure to
        // requestDeletion) with identityClient.cancelAccountDeletion.
        applyDeletionMutation(
            mutate = { userId -> identityClient.cancelAccountDeletion(userId) },
            errorEvent = "profile_settings_deletion_cancel_failed",
            errorMessage = "Couldn't cancel deletion request",
        )
    }

    /**
     * Shared request/cancel deletion mutation, parameterised only by the
     * [identityClient] call to invoke and the failure copy/event name.
     * Requires the current state to be [ProfileUiState.Ready]; otherwise it
     * logs and does nothing. On success the returned deletion timestamp is
     * stamped onto the state; [CancellationException] is rethrown, any other
     * failure is logged and turns into [ProfileUiState.Error].
     */
    private suspend fun applyDeletionMutation(
        mutate: suspend (userId: String) -> UserProfileResponse,
        errorEvent: String,
        errorMessage: String,
    ) {
        val current = stateHolder.value
        if (current !is ProfileUiState.Ready) {
            logger.warn(
                "deletion mutation rejected; profile not ready",
                listOf(
                    LogField.Safe("event", errorEvent),
                    LogField.Safe("reason", "profile_not_ready"),
                ),
            )
            return
        }
        // The mutation targets the live session's userId, not the userId held in the Ready state.
        val snapshot = sessionStore.current()
        if (snapshot == null) {
            logger.warn(
                "deletion mutation rejected; no active session",
                listOf(
                    LogField.Safe("event", errorEvent),
                    LogField.Safe("reason", "no_active_session"),
                ),
            )
            return
        }
        try {
            val updated = mutate(snapshot.userId)
            // Builds on the Ready state read after the suspending call. Only the deletion
            // timestamp is replaced, taken from the server response.
            val latest = stateHolder.value
            if (latest is ProfileUiState.Ready) {
                stateHolder.value = latest.copy(
                    deletionRequestedAtMs = updated.deletionRequestedAtMs,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.warn(
                "profile deletion mutation failed",
                listOf(
                    LogField.Safe("event", errorEvent),
                    LogField.Safe("error_class", e::class.simpleName ?: "Unknown"),
                ),
            )
            // The Ready state is replaced, so the profile stays in error until refresh runs again.
            stateHolder.value = ProfileUiState.Error(errorMessage, isRetryable = false)
        }
    }

    override suspend fun signOut() {
        sessionDeviceProvider.invalidate()

        val snapshot = sessionStore.current()
        if (snapshot != null) {
            try {
                authClient.revokeSessionToken(snapshot.tokenId)
            } catch (e: CancellationException) {
                // continue best-effort
            } catch (e: Throwable) {
                logger.warn("sign_out_revoke_failed",
                    listOf(LogField.Safe("failure", e::class.simpleName ?: "Unknown")))
            }
        }

        // NonCancellable lets the local wipe finish even if the caller is cancelled mid-sign-out.
        // Each store has its own try, so one failing store does not stop the ones after it.
        withContext(NonCancellable) {
            try { sessionStore.clear() } catch (e: Throwable) {
                logger.warn("sign_out_session_store_clear_failed",
                    listOf(LogField.Safe("failure", e::class.simpleName ?: "Unknown")))
            }
            if (snapshot != null) {
                // The device ID comes only from the snapshot, so with no session there is no
                // persisted device to clear.
                try { persistedDeviceStore.clear(snapshot.deviceId) } catch (e: Throwable) {
                    logger.warn("sign_out_persisted_device_clear_failed",
                        listOf(LogField.Safe("failure", e::class.simpleName ?: "Unknown")))
                }
            }
            try { conversationStore.wipeAll() } catch (e: Throwable) {
                logger.warn("sign_out_conversation_store_wipe_failed",
                    listOf(LogField.Safe("failure", e::class.simpleName ?: "Unknown")))
            }
            try { draftStore.wipeAll() } catch (e: Throwable) {
                logger.warn("sign_out_draft_store_wipe_failed",
                    listOf(LogField.Safe("failure", e::class.simpleName ?: "Unknown")))
            }
            try { secureStore.remove(ProfileSettingsComponent.KEY_DISPLAY_NAME) } catch (e: Throwable) {
                logger.warn("sign_out_display_name_wipe_failed",
                    listOf(LogField.Safe("failure", e::class.simpleName ?: "Unknown")))
            }
        }

        // Runs only after the local stores have been cleared.
        onSignedOut()
    }
}
