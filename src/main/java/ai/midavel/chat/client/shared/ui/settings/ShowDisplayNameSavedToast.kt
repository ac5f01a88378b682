/*
 * Pairs the Info variant with displayNameSavedToastText in a ChatToastMessage and passes it to the
 * supplied host state.
 */
package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

/** Shows the display-name-saved info toast via [ChatToastHostState]. */
internal suspend fun showDisplayNameSavedToast(toastHostState: ChatToastHostState) {
    // Control returns to the caller only once show completes.
    toastHostState.show(
        ChatToastMessage(
            ChatToastVariant.Info,
            displayNameSavedToastText(),
        ),
    )
}
