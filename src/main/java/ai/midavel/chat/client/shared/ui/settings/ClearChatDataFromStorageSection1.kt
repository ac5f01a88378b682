package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.storage.StorageSettingsComponent

/** Invokes [StorageSettingsComponent.clearChatData]. */
internal suspend fun clearChatDataFromStorageSection1(component: StorageSettingsComponent) {
    // Same call as section 3, so changing clearChatData affects both sections.
    component.clearChatData()
}
