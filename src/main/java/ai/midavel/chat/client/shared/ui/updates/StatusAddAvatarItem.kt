package ai.midavel.chat.client.shared.ui.updates

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.StatusAddAvatarItem(showAuthoringSheet: MutableState<Boolean>) {
    // remember keeps one onClick lambda across recompositions, bound to the first showAuthoringSheet
    // state passed in.
    AddStatusAvatar(
        onClick = remember {
            {
                showAuthoringSheet.value = true
            }
        },
    )
}
