/*
 * A no-argument callback that stores the post in pendingDelete only when isOwn is true. Otherwise
 * invoking it does nothing.
 */
package ai.midavel.chat.client.shared.ui.updates

import ai.midavel.chat.sdk.status.dto.StatusPost
import androidx.compose.runtime.MutableState

private class DeleteStatusAction(
    private val isOwn: Boolean,
    private val post: StatusPost,
    private val pendingDelete: MutableState<StatusPost?>,
) : () -> Unit {
    override fun invoke() {
        if (isOwn) {
            pendingDelete.value = post
        }
    }
}
