/*
 * Callable object that asks PushClient to revoke the push token registered for the given device
 * id.
 */
package ai.midavel.chat.client.shared.di

import ai.midavel.chat.sdk.push.PushClient

internal class AppModuleRevokeTokenLambda(private val pushClient: PushClient) {
    suspend operator fun invoke(deviceId: String) {
        pushClient.revokeToken(deviceId)
    }
}
