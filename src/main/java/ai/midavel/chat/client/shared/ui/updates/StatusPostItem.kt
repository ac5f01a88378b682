package ai.midavel.chat.client.shared.ui.updates

import ai.midavel.chat.client.shared.nav.updates.status.StatusComponent
import ai.midavel.chat.sdk.status.dto.StatusPost
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * One post on the status strip: the author's initials in a ringed circle above a short author
 * label. On my own posts a tap opens the viewers sheet and a long press asks to delete the post;
 * on other posts both gestures do nothing.
 *
 * @param selfUserId my user id; while it is null no post counts as mine.
 * @param viewersScope runs [StatusComponent.loadViewers], so the load outlives this item.
 * @param onRequestDelete receives the post to confirm and delete.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun StatusPostItem(
    post: StatusPost,
    component: StatusComponent,
    selfUserId: String?,
    viewersScope: CoroutineScope,
    onRequestDelete: (StatusPost) -> Unit,
) {
    val isOwn = selfUserId != null && post.authorUserId == selfUserId
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .border(2.dp, MidavelChat.colors.statusRingActive, CircleShape)
                .background(MidavelChat.colors.surfaceMuted)
                .combinedClickable(
                    onClick = LoadViewersAction(isOwn, viewersScope, component, post),
                    onLongClick = { if (isOwn) onRequestDelete(post) },
                )
                .semantics { contentDescription = statusPostAvatarContentDescription() },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = statusAuthorInitials(post.authorUserId),
                style = MidavelChat.typography.titleMedium,
                color = MidavelChat.colors.text,
            )
        }
        Spacer(Modifier.height(MidavelChat.spacing.xs))
        Text(
            text = statusAuthorLabel(post.authorUserId),
            style = MidavelChat.typography.labelSmall,
            color = MidavelChat.colors.textMuted,
            modifier = Modifier.width(64.dp),
        )
    }
}
