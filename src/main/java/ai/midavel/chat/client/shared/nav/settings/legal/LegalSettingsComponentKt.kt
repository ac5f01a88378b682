/*
 * Holds the default encryption disclosure text for the legal screen, under a fixed Java class
 * name.
 */
@file:JvmName("LegalSettingsComponentKt")

package ai.midavel.chat.client.shared.nav.settings.legal

const val DEFAULT_E2EE_DISCLOSURE: String =
    "Velora Messenger encrypts every message end-to-end on your device. Only the people in the chat can read what you send — Velora's servers carry only encrypted data."
