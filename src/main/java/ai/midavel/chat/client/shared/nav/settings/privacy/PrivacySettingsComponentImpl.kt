package ai.midavel.chat.client.shared.nav.settings.privacy

import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.privacy.PrivacyPreferences
import ai.midavel.chat.sdk.identity.IdentityClient
import com.arkivanov.decompose.ComponentContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Production [PrivacySettingsComponent] impl.
 *
 * Manages the privacy toggles ([PrivacyPreferences.keepArchivedOnInbound],
 * [PrivacyPreferences.sendReadReceipts] and
 * [PrivacyPreferences.hideChatListPreviews]) by reading the persisted state on
 * refresh and persisting every toggle mutation. Each toggle mutator
 * (1) persists via [PrivacyPreferences], (2) synthesises a fresh
 * [PrivacyUiState.Ready] without a round-trip to the network. Errors during
 * persistence restore the prior emission.
 *
 * Blocked users are not fetched yet: `refresh()` emits
 * `Ready(blockedUserIds = emptyList(), ...)` with the current toggle values,
 * and `unblock(userId)` surfaces an error without calling [IdentityClient].
 */
public class PrivacySettingsComponentImpl(
    componentContext: ComponentContext,
    private val identityClient: IdentityClient,
    private val privacyPreferences: PrivacyPreferences,
    private val logger: SanitisingLogger,
) : PrivacySettingsComponent, ComponentContext by componentContext {

    /**
     * Holds Loading until the first refresh completes.
     */
    private val stateHolder = MutableStateFlow<PrivacyUiState>(PrivacyUiState.Loading)

    override val state: StateFlow<PrivacyUiState> = stateHolder.asStateFlow()

    override suspend fun refresh() {
        // Loading is emitted before reload, so any earlier Ready is dropped while reloading.
        stateHolder.value = PrivacyUiState.Loading
        try {
            privacyPreferences.reload()
            // Blocked users are not fetched here; the list stays empty.
            stateHolder.value = PrivacyUiState.Ready(
                blockedUserIds = emptyList(),
                keepArchivedOnInbound = privacyPreferences.keepArchivedOnInbound.value,
                sendReadReceipts = privacyPreferences.sendReadReceipts.value,
                hideChatListPreviews = privacyPreferences.hideChatListPreviews.value,
            )
        } catch (cause: CancellationException) {
            // Cancellation must propagate to the calling coroutine, so it is rethrown before the
            // Throwable catch below can swallow it and turn it into an Error state.
            throw cause
        } catch (cause: Throwable) {
            logger.warn(
                message = "privacy settings refresh failed",
                fields = listOf(
                    LogField.Safe("event", "privacy_settings_refresh_failed"),
                    LogField.Safe("error_class", cause::class.simpleName ?: "Unknown"),
                ),
            )
            // isRetryable is true, so the UI can offer another refresh. The failure is logged with
            // only the exception class name.
            stateHolder.value = PrivacyUiState.Error(message = "Couldn't load blocked users", isRetryable = true)
        }
    }

    /**
     * userId is not used and identityClient is never called. isRetryable is false because repeating
     * the tap gives the same result.
     */
    override suspend fun unblock(userId: String) {
        // Surface an error so the section doesn't silently swallow the user's tap.
        stateHolder.value = PrivacyUiState.Error(
            message = "Unblock lands in F-identity.block-routes",
            isRetryable = false,
        )
    }

    override suspend fun setKeepArchivedOnInbound(value: Boolean) {
        // Captured before persisting so a failed write restores exactly what was shown, even if
        // that was Loading or Error rather than Ready.
        val previous = stateHolder.value
        try {
            privacyPreferences.setKeepArchivedOnInbound(value)
            // Built only after the write succeeds. The other two toggles are read from
            // preferences, so the state matches what was stored.
            stateHolder.value = synthesisedReadyAfterToggle(
                keepArchivedOnInbound = value,
                sendReadReceipts = privacyPreferences.sendReadReceipts.value,
                hideChatListPreviews = privacyPreferences.hideChatListPreviews.value,
                fallbackBlockedUserIds = emptyList(),
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            // Restore the prior emission so the UI doesn't show the failed value.
            stateHolder.value = previous
        }
    }

    override suspend fun setSendReadReceipts(value: Boolean) {
        val previous = stateHolder.value
        try {
            privacyPreferences.setSendReadReceipts(value)
            stateHolder.value = synthesisedReadyAfterToggle(
                keepArchivedOnInbound = privacyPreferences.keepArchivedOnInbound.value,
                sendReadReceipts = value,
                hideChatListPreviews = privacyPreferences.hideChatListPreviews.value,
                fallbackBlockedUserIds = emptyList(),
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            stateHolder.value = previous
        }
    }

    override suspend fun setHideChatListPreviews(value: Boolean) {
        val previous = stateHolder.value
        try {
            privacyPreferences.setHideChatListPreviews(value)
            stateHolder.value = synthesisedReadyAfterToggle(
                keepArchivedOnInbound = privacyPreferences.keepArchivedOnInbound.value,
                sendReadReceipts = privacyPreferences.sendReadReceipts.value,
                hideChatListPreviews = value,
                fallbackBlockedUserIds = emptyList(),
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            stateHolder.value = previous
        }
    }

    override suspend fun resetAllPreferences() {
        val previous = stateHolder.value
        try {
            privacyPreferences.resetToDefaults()
            // These values are fixed here, not read back from preferences after the reset.
            stateHolder.value = synthesisedReadyAfterToggle(
                keepArchivedOnInbound = false,
                sendReadReceipts = true,
                hideChatListPreviews = false,
                fallbackBlockedUserIds = emptyList(),
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            stateHolder.value = previous
        }
    }

    /** Build a fresh [PrivacyUiState.Ready] reflecting just-persisted toggle values. */
    private fun synthesisedReadyAfterToggle(
        keepArchivedOnInbound: Boolean,
        sendReadReceipts: Boolean,
        hideChatListPreviews: Boolean,
        fallbackBlockedUserIds: List<String>,
    ): PrivacyUiState.Ready {
        // Preserve the current Ready blockedUserIds if we're already Ready;
        // otherwise fall back to the given list.
        val priorReady = stateHolder.value as? PrivacyUiState.Ready
        // blockedUserIds is taken from the current emission when it is Ready. Every caller passes
        // an empty fallback, so a toggle made while Loading or Error yields a Ready with no
        // blocked users.
        return PrivacyUiState.Ready(
            blockedUserIds = priorReady?.blockedUserIds ?: fallbackBlockedUserIds,
            keepArchivedOnInbound = keepArchivedOnInbound,
            sendReadReceipts = sendReadReceipts,
            hideChatListPreviews = hideChatListPreviews,
        )
    }
}
