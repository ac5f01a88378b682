package ai.midavel.chat.client.shared.calling

/**
 * Checks and requests whatever permissions a call of [kind] needs. Returns
 * true when the required permissions are granted, false otherwise.
 */
interface CallPermissionManager {
    suspend fun checkAndRequestPermissions(kind: CallKind): Boolean
}
