/*
 * Compose preview functions that show the chat UI kit's components in design tooling, one preview
 * per component group. The button, icon-button and card previews loop over their enums' entries,
 * so any value added to those enums shows up without editing this file. The text-field preview
 * keeps its own remembered state, so edits made in interactive preview mode stick between
 * recompositions. Every preview uses the same full-width Column, padded with the lg spacing token
 * and spaced with md. The snackbar preview hands its body to a private composable that adds its
 * own MidavelChat wrapper and Column.
 */
package ai.midavel.chat.uikit.components.previews

import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonSize
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatCard
import ai.midavel.chat.uikit.components.ChatCardVariant
import ai.midavel.chat.uikit.components.ChatIconButton
import ai.midavel.chat.uikit.components.ChatIconButtonSize
import ai.midavel.chat.uikit.components.ChatSnackbar
import ai.midavel.chat.uikit.components.ChatTextField
import ai.midavel.chat.uikit.theme.ChatTheme
import ai.midavel.chat.uikit.theme.MidavelChat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Lays out a grid of buttons, with one Row per ChatButtonVariant and one button per ChatButtonSize
 * in that row. For example, four variants and three sizes would give four rows of three buttons.
 */
@Preview(name = "Button/AllVariants", showBackground = true)
@Composable
public fun ChatButtonAllVariants() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(MidavelChat.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        ChatButtonVariant.entries.forEach { variant ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                ChatButtonSize.entries.forEach { size ->
                    ChatButton(onClick = {}, variant = variant, size = size) {
                        // The label is the variant name, so all buttons in a row share the same
                        // text and differ only in size.
                        Text(variant.name)
                    }
                }
            }
        }
        // This extra row shows single states on their own, each using ChatButton's default variant
        // and size unless one is passed.
        Row(
            horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            ChatButton(onClick = {}, enabled = false) { Text("Disabled") }
            ChatButton(onClick = {}, loading = true) { Text("Loading") }
            // fullWidth is passed as false here so the Ghost button keeps its content width inside
            // the Row.
            ChatButton(onClick = {}, variant = ChatButtonVariant.Ghost, fullWidth = false) { Text("Ghost") }
        }
    }
}

@Preview(name = "TextField/States", showBackground = true)
@Composable
public fun ChatTextFieldStates() {
    // Each field has its own remembered state so that typing in one field leaves the others alone;
    // v1 to v6 feed the six fields in order.
    var v1 by remember { androidx.compose.runtime.mutableStateOf("") }
    var v2 by remember { androidx.compose.runtime.mutableStateOf("Hello") }
    // The error text below is a constant, so the error stays shown whatever is typed; this initial
    // value only matches it visually.
    var v3 by remember { androidx.compose.runtime.mutableStateOf("invalid@") }
    var v4 by remember { androidx.compose.runtime.mutableStateOf("readonly") }
    // The value is a real string, so the password field has characters to mask.
    var v5 by remember { androidx.compose.runtime.mutableStateOf("secret") }
    var v6 by remember { androidx.compose.runtime.mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(MidavelChat.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        ChatTextField(v1, { v1 = it }, label = "Default", placeholder = "Type here")
        ChatTextField(v2, { v2 = it }, label = "With helper", helperText = "We'll never share this.")
        ChatTextField(v3, { v3 = it }, label = "Error", errorText = "Please enter a valid email address")
        ChatTextField(v4, { v4 = it }, label = "Disabled", enabled = false)
        ChatTextField(v5, { v5 = it }, label = "Password", isPassword = true)
        // This field starts empty with a cap of 20 characters. Its leading icon is a plain 20dp
        // square filled with textSecondary rather than an icon asset.
        ChatTextField(
            v6,
            { v6 = it },
            label = "With leading icon",
            placeholder = "search",
            leadingIcon = {
                Box(
                    modifier = Modifier.size(20.dp).background(MidavelChat.colors.textSecondary),
                )
            },
            maxLength = 20,
        )
    }
}

/**
 * The first row shows each ChatIconButtonSize in turn. The second row shows the toggled and
 * disabled states at the default size.
 */
@Preview(name = "IconButton/States", showBackground = true)
@Composable
public fun ChatIconButtonStates() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(MidavelChat.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Every size uses the same "Bookmark" description and the same 16dp content box, so
            // only the button size changes across the row.
            ChatIconButtonSize.entries.forEach { size ->
                ChatIconButton(onClick = {}, contentDescription = "Bookmark", size = size) {
                    Box(Modifier.size(16.dp).background(MidavelChat.colors.text))
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The toggled button's content uses textInverse, while the untoggled and disabled
            // buttons use text.
            ChatIconButton(onClick = {}, contentDescription = "Toggled", toggled = true) {
                Box(Modifier.size(16.dp).background(MidavelChat.colors.textInverse))
            }
            ChatIconButton(onClick = {}, contentDescription = "Disabled", enabled = false) {
                Box(Modifier.size(16.dp).background(MidavelChat.colors.text))
            }
        }
    }
}

/**
 * Renders one full-width static card per ChatCardVariant, then one clickable Elevated card to show
 * the interactive form.
 */
@Preview(name = "Card/Variants", showBackground = true)
@Composable
public fun ChatCardVariants() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(MidavelChat.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        ChatCardVariant.entries.forEach { variant ->
            ChatCard(variant = variant, modifier = Modifier.fillMaxWidth()) {
                // The title reads "Card." followed by the variant name, for example
                // "Card.Elevated".
                Text("Card.${variant.name}", style = MidavelChat.typography.titleMedium)
                Text("Body content row.", style = MidavelChat.typography.bodyMedium)
            }
        }
        // Passing onClick is the only difference from the Elevated card in the loop above, so the
        // two can be compared directly.
        ChatCard(
            onClick = {},
            variant = ChatCardVariant.Elevated,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Clickable elevated card", style = MidavelChat.typography.titleMedium)
            Text("Hover / press to see the interaction state.", style = MidavelChat.typography.bodyMedium)
        }
    }
}

@Preview(name = "Badge/AllVariants", showBackground = true)
@Composable
public fun ChatBadgeAllVariants() {
    // From here on, each preview wraps its content in ChatTheme. The four previews above call
    // MidavelChat without that wrapper.
    ChatTheme {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MidavelChat.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
        ) {
            // The body is only this heading text.
            Text("Badge", style = MidavelChat.typography.titleMedium)
        }
    }
}

@Preview(name = "Chip/AllVariants", showBackground = true)
@Composable
public fun ChatChipAllVariants() {
    ChatTheme {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MidavelChat.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
        ) {
            Text("Chip", style = MidavelChat.typography.titleMedium)
            // The chip body comes from ChipVariantsPreviewContent, which is placed inside this
            // theme and column.
            ChipVariantsPreviewContent()
        }
    }
}

@Preview(name = "Avatar/AllSizes", showBackground = true)
@Composable
public fun ChatAvatarAllSizes() {
    ChatTheme {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MidavelChat.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
        ) {
            Text("Avatar", style = MidavelChat.typography.titleMedium)
            // Like the chip preview, the avatar body is delegated, here to
            // AvatarSizesPreviewContent.
            AvatarSizesPreviewContent()
        }
    }
}

@Preview(name = "Modal/States", showBackground = true)
@Composable
public fun ChatModalStates() {
    ChatTheme {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MidavelChat.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
        ) {
            Text("Modal", style = MidavelChat.typography.titleMedium)
            // Long content to show how the modal handles overflow
            repeat(LONG_MODAL_LINES) { index ->
                Text("Line ${index + 1}", style = MidavelChat.typography.bodyMedium)
            }
        }
    }
}

@Preview(name = "BottomSheet/States", showBackground = true)
@Composable
public fun ChatBottomSheetStates() {
    ChatTheme {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MidavelChat.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
        ) {
            Text("Bottom sheet", style = MidavelChat.typography.titleMedium)
        }
    }
}

@Preview(name = "Toast/AllTypes", showBackground = true)
@Composable
public fun ChatToastAllTypes() {
    ChatTheme {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MidavelChat.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
        ) {
            Text("Toast", style = MidavelChat.typography.titleMedium)
        }
    }
}

@Preview(name = "Snackbar/States", showBackground = true)
@Composable
public fun ChatSnackbarStates() {
    ChatTheme {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MidavelChat.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
        ) {
            Text("Snackbar", style = MidavelChat.typography.titleMedium)
            // SnackbarPreviews brings its own MidavelChat wrapper and padded Column, so its
            // snackbars sit inside two lg paddings, one from this Column and one from its own.
            SnackbarPreviews()
        }
    }
}

@Composable
@Preview
private fun SnackbarPreviews() {
    MidavelChat {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MidavelChat.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each snackbar sits in its own full-width Box aligned to TopStart, and visible = true
            // shows it at once instead of waiting for a trigger.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                ChatSnackbar(visible = true, message = "Saved.")
            }
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Adds an action label with a no-op handler to show the action slot next to a
                // short message.
                ChatSnackbar(
                    visible = true,
                    message = "Message deleted.",
                    actionLabel = "Undo",
                    onAction = {},
                )
            }
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Pairs a long message with an action label to check how ChatSnackbar lays out
                // text that competes with the action for width.
                ChatSnackbar(
                    visible = true,
                    message = "A long message that should wrap across two lines and then " +
                        "ellipsize rather than push the action label off the trailing edge of the snackbar.",
                    actionLabel = "Retry",
                    onAction = {},
                )
            }
        }
    }
}

@Preview(name = "Bubble/AllSides", showBackground = true)
@Composable
public fun ChatBubbleAllSides() {
    ChatTheme {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MidavelChat.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
        ) {
            Text("Bubble", style = MidavelChat.typography.titleMedium)
        }
    }
}

/**
 * Number of text lines the modal preview stacks; raising it makes the column taller without any
 * other change.
 */
private const val LONG_MODAL_LINES = 24
