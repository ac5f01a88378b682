package ai.midavel.chat.uikit.components

/** Which side of the conversation a message bubble belongs to. */
enum class ChatBubbleSide { Outgoing, Incoming, System }
