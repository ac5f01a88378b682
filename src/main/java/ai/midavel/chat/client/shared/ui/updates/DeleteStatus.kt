/*
 * Deletes the target status through the component and then shows a toast. The toast is an info one
 * unless the component's state is StatusUiState.Error once delete returns, in which case it is an
 * error one.
 */
package ai.midavel.chat.client.shared.ui.updates

import ai.midavel.chat.client.shared.nav.updates.status.StatusComponent
import ai.midavel.chat.client.shared.nav.updates.status.StatusUiState
import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

internal suspend fun deleteStatus(
    component: StatusComponent,
    target: String,
    toastHostState: ChatToastHostState,
) {
    component.delete(target)
    // Success is judged only by the state after delete returns. Any non-Error state counts as
    // success, even one the call left unchanged.
    if (component.state.value !is StatusUiState.Error) {
        toastHostState.show(
            ChatToastMessage(variant = ChatToastVariant.Info, text = statusDeletedToastText()),
        )
    } else {
        toastHostState.show(
            ChatToastMessage(
                variant = ChatToastVariant.Error,
                text = statusDeleteFailedToastText(),
            ),
        )
    }
}
