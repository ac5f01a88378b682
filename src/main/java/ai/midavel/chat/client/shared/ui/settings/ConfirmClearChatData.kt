package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.storage.StorageSettingsComponent

/** Invokes [StorageSettingsComponent.clearChatData]. */
internal suspend fun confirmClearChatData(component: StorageSettingsComponent) {
    // Same call as retryClearChatData, so changing clearChatData affects both.
    component.clearChatData()
}
