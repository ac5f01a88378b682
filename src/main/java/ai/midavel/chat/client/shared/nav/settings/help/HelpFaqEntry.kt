package ai.midavel.chat.client.shared.nav.settings.help

/** One question of the Help FAQ with its answer. */
data class HelpFaqEntry(val question: String, val answer: String)
