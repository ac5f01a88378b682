package ai.midavel.chat.uikit.components

/** Delivery state of a message bubble. */
enum class ChatBubbleReceipt { Pending, Delivered, Read, None }
