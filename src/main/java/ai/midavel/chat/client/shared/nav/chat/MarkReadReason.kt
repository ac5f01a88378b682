package ai.midavel.chat.client.shared.nav.chat

/** Why a thread is being marked read: a resumed view or a still-foreground delta. */
enum class MarkReadReason { Resume, ForegroundDelta }
