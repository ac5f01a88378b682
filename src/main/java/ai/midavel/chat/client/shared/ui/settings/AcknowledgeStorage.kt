package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.storage.StorageSettingsComponent

/** Returns a callback that fires [StorageSettingsComponent.acknowledge]. */
internal fun acknowledgeStorage(component: StorageSettingsComponent): () -> Unit = component::acknowledge
