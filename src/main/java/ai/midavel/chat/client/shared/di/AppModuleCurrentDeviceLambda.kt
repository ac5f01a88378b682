package ai.midavel.chat.client.shared.di

import ai.midavel.chat.client.shared.crypto.SessionDeviceProvider
import ai.midavel.chat.sdk.crypto.MlsDeviceRef
import org.koin.core.scope.Scope

/**
 * Resolves [SessionDeviceProvider] from the captured Koin scope on each
 * invocation and returns its [SessionDeviceProvider.current] device.
 */
internal class AppModuleCurrentDeviceLambda(private val scope: Scope) {
    suspend operator fun invoke(): MlsDeviceRef? {
        // Resolved on every call rather than captured once, so each invocation uses the scope's
        // current binding.
        val provider = scope.get<SessionDeviceProvider>()
        return provider.current()
    }
}
