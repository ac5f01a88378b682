/*
 * Supplies the derived and static content the help component puts into its state: a display label
 * for each environment value and the fixed FAQ entries. The JvmName annotation pins the generated
 * class name so Java callers reach these top-level members under a stable name.
 */
@file:JvmName("HelpSettingsComponentKt")

package ai.midavel.chat.client.shared.nav.settings.help

import ai.midavel.chat.client.shared.config.AppEnvironment

/**
 * Has no else branch, so this when only compiles while its three cases cover every AppEnvironment
 * value; adding a value requires choosing its label here.
 */
fun environmentLabelFor(environment: AppEnvironment): String = when (environment) {
    AppEnvironment.Dev -> "Development"
    AppEnvironment.Staging -> "Staging"
    AppEnvironment.Prod -> "Production"
}

/**
 * One shared list used by every help state; its order is the order handed to Ready.faq.
 */
val DEFAULT_FAQ: List<HelpFaqEntry> = listOf(
    HelpFaqEntry(
        question = "Why didn't my message send?",
        answer = "Check your network — Velora Messenger retries failed sends automatically when the connection comes back. If a message stays stuck for more than a minute, long-press it and tap Delete, then re-send.",
    ),
    HelpFaqEntry(
        question = "How do I archive a chat?",
        answer = "Long-press a conversation on the chat list and choose Archive. Archived chats are hidden from the main list and reachable from the \"Archived\" entry at the top of the list. A new message un-archives the chat automatically unless you've turned that off in Settings → Privacy.",
    ),
    HelpFaqEntry(
        question = "Are my messages end-to-end encrypted?",
        answer = "Yes. Every chat — one-on-one and group — is encrypted end-to-end on your device before it leaves. The Velora servers carry only the encrypted payload; your decryption key never leaves this device.",
    ),
    HelpFaqEntry(
        question = "How do I delete my account?",
        answer = "Open Settings → Profile and tap \"Delete account\". You'll be asked to confirm. The request is queued for processing — you can cancel from the same screen before it completes.",
    ),
)
