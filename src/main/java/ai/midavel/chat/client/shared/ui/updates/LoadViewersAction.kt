/*
 * A callback that starts loading viewers for the post's status in viewersScope, but only when
 * isOwn is true.
 */
package ai.midavel.chat.client.shared.ui.updates

import ai.midavel.chat.client.shared.nav.updates.status.StatusComponent
import ai.midavel.chat.sdk.status.dto.StatusPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadViewersAction(
    private val isOwn: Boolean,
    private val viewersScope: CoroutineScope,
    private val component: StatusComponent,
    private val post: StatusPost,
) : () -> Unit {
    override fun invoke() {
        if (isOwn) {
            // launch returns at once, so invoke does not wait for loadViewers. Each call starts
            // another coroutine.
            viewersScope.launch { component.loadViewers(post.statusId) }
        }
    }
}
