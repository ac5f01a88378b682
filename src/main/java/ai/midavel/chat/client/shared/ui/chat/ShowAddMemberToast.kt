/*
 * Shows an Info toast after an add-member action; the variant is fixed and only the text, from
 * addMemberToastTextFor, varies with the outcome.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

internal suspend fun showAddMemberToast(
    toastHostState: ChatToastHostState,
    outcome: AddMemberOutcome,
) {
    toastHostState.show(
        ChatToastMessage(
            variant = ChatToastVariant.Info,
            text = addMemberToastTextFor(outcome),
        ),
    )
}
