/*
 * Renders a preview of ChatChip in every ChatChipVariant so their looks can be compared side by
 * side. A column holds one row per variant with enabled, disabled and leading-icon chips, followed
 * by a last row of Selected chips. All click and dismiss callbacks are empty, so tapping does
 * nothing.
 */
package ai.midavel.chat.uikit.components.previews

import ai.midavel.chat.uikit.components.ChatChipVariant
import ai.midavel.chat.uikit.components.ChatChip
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ChipVariantsPreviewContent() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(MidavelChat.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
    ) {
        // entries walks the enum in declaration order, so a newly added variant gets its own row
        // with no change here.
        ChatChipVariant.entries.forEach { variant ->
            Row(horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm)) {
                ChatChip(label = "Enabled", onClick = {}, variant = variant)
                ChatChip(label = "Disabled", onClick = {}, variant = variant, enabled = false)
                ChatChip(
                    label = "WithIcon",
                    onClick = {},
                    variant = variant,
                    leadingIcon = { Icon(Icons.Default.Star, null, modifier = Modifier.size(12.dp)) },
                )
                // Only the Dismissable variant gets a fourth chip with an onDismiss handler, so
                // the other rows hold three chips.
                if (variant == ChatChipVariant.Dismissable) {
                    ChatChip(label = "Delete", onClick = {}, variant = variant, onDismiss = {})
                }
            }
        }
        // This row sits outside the loop and shows Selected again, with and without an icon.
        Row(horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm)) {
            ChatChip(label = "Selected", onClick = {}, variant = ChatChipVariant.Selected)
            ChatChip(
                label = "Selected+Icon",
                onClick = {},
                variant = ChatChipVariant.Selected,
                leadingIcon = { Icon(Icons.Default.Star, null, modifier = Modifier.size(12.dp)) },
            )
        }
    }
}
