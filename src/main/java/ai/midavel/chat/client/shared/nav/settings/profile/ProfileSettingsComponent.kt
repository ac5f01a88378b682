package ai.midavel.chat.client.shared.nav.settings.profile

import kotlinx.coroutines.flow.StateFlow

/**
 * Profile settings: display name, account deletion (request and cancel) and
 * sign-out.
 */
interface ProfileSettingsComponent {
    /**
     * As a StateFlow it always has a value; new collectors receive the latest one first.
     */
    val state: StateFlow<ProfileUiState>

    /** Reloads the profile data. */
    suspend fun refresh()

    /** Saves [displayName] as the account's display name. */
    suspend fun setDisplayName(displayName: String)

    /** Requests deletion of the account. */
    suspend fun requestDeletion()

    /** Cancels a pending account deletion. */
    suspend fun cancelDeletion()

    /** Signs out of this device. */
    suspend fun signOut()

    /**
     * Changing this string orphans display names already stored under it.
     */
    companion object {
        /** Preferences key for the stored display name. */
        const val KEY_DISPLAY_NAME: String = "midavel.prefs.v1.profile.display_name"
    }
}
