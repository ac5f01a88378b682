package ai.midavel.chat.client.shared.ui.chat

/** Modal flow for “Start new chat”. */
enum class StartNewChatMode {
    /** One peer. */
    Chat,

    /** Several members. */
    Group,
}
