package ai.midavel.chat.client.shared.ui.chat

/** Title + field placeholder for a rename dialog. */
data class RenameDialogCopy(
    val title: String,
    val placeholder: String,
)
