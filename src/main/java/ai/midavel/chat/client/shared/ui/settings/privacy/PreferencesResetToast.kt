/*
 * Shows an informational toast about a privacy preferences reset on the toast host the caller
 * passes in.
 */
package ai.midavel.chat.client.shared.ui.settings.privacy

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

/**
 * Suspending, so callers must launch it from a coroutine.
 */
internal suspend fun showPreferencesResetToast(toastHostState: ChatToastHostState) {
    toastHostState.show(
        ChatToastMessage(
            variant = ChatToastVariant.Info,
            text = privacyPreferencesResetToastText(),
        ),
    )
}
