/*
 * Shows an Info-variant toast saying notification preferences were reset; its text helper has no
 * import, so it resolves from this same package.
 */
package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

internal suspend fun showNotificationPreferencesResetToast(
    toastHostState: ChatToastHostState,
) {
    toastHostState.show(
        ChatToastMessage(
            variant = ChatToastVariant.Info,
            text = notificationPreferencesResetToastText(),
        ),
    )
}
