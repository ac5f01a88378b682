package ai.midavel.chat.client.shared.calling

/**
 * Permission manager that grants every call kind without checking or prompting.
 */
object NoopCallPermissionManager : CallPermissionManager {
    override suspend fun checkAndRequestPermissions(kind: CallKind): Boolean = true
}
